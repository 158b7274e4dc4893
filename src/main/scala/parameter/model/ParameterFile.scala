/*
 * Case class holding a file's text content, three flags and an optional user, with JSON conversion
 * derived from its fields.
 */
package parameter.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class ParameterFile(
  fileContent: String,
  insertOrUpdate: Boolean,
  actifAuto: Boolean,
  usage: Boolean,
  user: Option[String])

object ParameterFile {
  /**
   * Being a Format, this implicit both reads and writes the case class as JSON.
   */
  implicit val writes: Format[ParameterFile] = Jsonx.formatCaseClass[ParameterFile]
}
