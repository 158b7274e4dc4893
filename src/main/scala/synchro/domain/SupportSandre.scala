/*
 * Converts support records between database rows and JSON. An Anorm row parser builds the case
 * class from ten named columns, a Play JSON format covers the whole record, and two small readers
 * take either a code alone or a code with its replacement from a JSON body.
 */
package synchro.domain

import fr.aquasys.utils.DateTimeFormatUtil._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.SqlParser._
import anorm.~
import org.joda.time.DateTime
import play.api.libs.json.{Format, Reads, __}
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._

case class SupportSandre(code: String, label: Option[String] = None, state: Option[String] = None, creationDate: Option[DateTime],
                   updateDate: Option[DateTime] = None, author: Option[String] = None, comment: Option[String] = None,
                         internationalName : Option[String] = None, actif: Option[String] = None, jobExecutionId: Option[Long] = None)

object SupportSandre {

  /**
   * Column aliases must match these names exactly. Only code is non-optional, so a row with a null
   * code fails to parse instead of yielding None.
   */
  def parser = {
    get[String]("code") ~
      get[Option[String]]("label") ~
      get[Option[String]]("state") ~
      get[Option[DateTime]]("creationDate") ~
      get[Option[DateTime]]("updateDate") ~
      get[Option[String]]("author") ~
      get[Option[String]]("comment") ~
      get[Option[String]]("internationalName") ~
      get[Option[String]]("actif") ~
      get[Option[Long]]("jobExecutionId") map {
      case code ~ label ~ state ~ creationDate ~ updateDate ~ author ~ comment ~
        internationalName ~ actif ~ jobExecutionId =>
        SupportSandre(code, label, state, creationDate, updateDate, author, comment,
          internationalName, actif, jobExecutionId)
    }
  }

  val codeRead: Reads[String] = (__ \ "code").read[String]
  /**
   * Both keys are required, so a body without replaceCode fails validation rather than producing a
   * pair.
   */
  val replaceCodeRead: Reads[(String, String)] = ((__ \ "code").read[String] and
    (__ \ "replaceCode").read[String] tupled)

  implicit val format: Format[SupportSandre] = Jsonx.formatCaseClass[SupportSandre]
}
