// Stand-in for the maker's data-access library: one support of analyses (row of analyses_supports).
package fr.aquasys.daeau.referentials.support.domain

import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Json, OFormat, Reads, __}

case class Support(code: String, name: Option[String] = None, status: Option[String] = None, creationDate: Option[DateTime] = None,
                   updateDate: Option[DateTime] = None, author: Option[String] = None, comment: Option[String] = None,
                   internationalName: Option[String] = None, actif: Option[String] = None, jobExecutionId: Option[Long] = None)

object Support {
  implicit val format: OFormat[Support] = Json.using[Json.WithDefaultValues].format[Support]

  val codeRead: Reads[String] = (__ \ "code").read[String]
  val replaceCodeRead: Reads[(String, String)] = ((__ \ "code").read[String] and (__ \ "replaceCode").read[String]).tupled

  val parser = get[String]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("statut") ~
    get[Option[DateTime]]("datecreation") ~ get[Option[DateTime]]("datemodification") ~ get[Option[String]]("auteur") ~
    get[Option[String]]("commentaires") ~ get[Option[String]]("nominternational") ~ get[Option[String]]("actif") ~
    get[Option[Long]]("jobexecutionid") map {
    case code ~ name ~ status ~ creationDate ~ updateDate ~ author ~ comment ~ internationalName ~ actif ~ jobExecutionId =>
      Support(code, name, status, creationDate, updateDate, author, comment, internationalName, actif, jobExecutionId)
  }
}
