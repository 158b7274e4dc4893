// Stand-in for the maker's data-access library: one method (row of methodes), also the form of the referential service's records.
package fr.aquasys.daeau.referentials.methode.model

import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Json, OFormat, Reads, __}

case class Method(code: String, name: Option[String] = None, status: Option[String] = None, creationDate: Option[DateTime] = None,
                  updateDate: Option[DateTime] = None, author: Option[String] = None, comment: Option[String] = None,
                  active: Option[String] = None)

object Method {
  implicit val format: OFormat[Method] = Json.using[Json.WithDefaultValues].format[Method]

  val parser = str("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("statut") ~ get[Option[DateTime]]("datecreation") ~
    get[Option[DateTime]]("datemaj") ~ get[Option[String]]("auteur") ~ get[Option[String]]("commentaire") ~ get[Option[String]]("actif") map {
    case code ~ name ~ status ~ creationDate ~ updateDate ~ author ~ comment ~ active =>
      Method(code, name, status, creationDate, updateDate, author, comment, active)
  }

  val codeRead: Reads[String] = (__ \ "code").read[String]
  val replaceCodeRead: Reads[(String, String)] = ((__ \ "code").read[String] and (__ \ "replaceCode").read[String]).tupled
}
