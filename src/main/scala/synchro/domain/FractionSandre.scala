/*
 * Defines a fraction as the referential service sends it, with a Play JSON format that reads and
 * writes it; every field except code is optional.
 */
package synchro.domain

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * One fraction as the referential service sends it.
 */
case class FractionSandre(code: String, label: Option[String] = None, state: Option[String] = None, creationDate: Option[DateTime] = None,
                          updateDate: Option[DateTime] = None, author: Option[String] = None, comment: Option[String] = None,
                          internationalName: Option[String] = None, natureFractionCode: Option[String] = None,
                          supportCode: Option[String] = None, actif: Option[String] = None, jobExecutionId: Option[Long] = None)

object FractionSandre {
  /**
   * WithDefaultValues makes a missing field take its declared default, so reading needs only
   * "code" to be present.
   */
  implicit val format: OFormat[FractionSandre] = Json.using[Json.WithDefaultValues].format[FractionSandre]
}
