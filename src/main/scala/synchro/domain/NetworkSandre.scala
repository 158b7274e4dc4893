/*
 * Holds one network record with a required code and optional fields, read and written as JSON, and
 * parses JSON arrays of such records.
 */
package synchro.domain

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class NetworkSandre(
    CodeSandreRdd: String,
    NomRdd: Option[String],
    MnRdd: Option[String],
    ComRdd: Option[String],
    DescriptionFinaliteRdd: Option[String],
    contributorCode: Option[Int],
    jobexecutionid: Option[Int]
)

object NetworkSandre {

  implicit val networkFormat: Format[NetworkSandre] = Jsonx.formatCaseClass[NetworkSandre]

  /**
   * Not implicit, so callers must pass it explicitly to parse a JSON array; one bad element fails
   * the whole read.
   */
  val networkReads: Reads[Seq[NetworkSandre]] = Reads.seq(networkFormat)
}
