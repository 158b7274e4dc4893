// Stand-in for the maker's data-access library: one fraction (row of analyses_fractions).
package fr.aquasys.daeau.referentials.fraction.model

import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Json, OFormat, Reads, __}

case class Fraction(code: String, name: Option[String] = None, status: Option[String] = None, creationDate: Option[DateTime] = None,
                    updateDate: Option[DateTime] = None, author: Option[String] = None, comment: Option[String] = None,
                    internationalName: Option[String] = None, nature: Option[String] = None, supportCode: Option[String] = None,
                    actif: Option[String] = None, jobExecutionId: Option[Long] = None)

object Fraction {
  implicit val format: OFormat[Fraction] = Json.using[Json.WithDefaultValues].format[Fraction]

  val parser = str("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("statut") ~ get[Option[DateTime]]("datecreation") ~
    get[Option[DateTime]]("datemodification") ~ get[Option[String]]("auteur") ~ get[Option[String]]("commentaires") ~
    get[Option[String]]("nominternational") ~ get[Option[String]]("nature") ~ get[Option[String]]("codesupport") ~
    get[Option[String]]("actif") ~ get[Option[Long]]("jobexecutionid") map {
    case code ~ name ~ status ~ creationDate ~ updateDate ~ author ~ comment ~ internationalName ~ nature ~ supportCode ~ actif ~ jobExecutionId =>
      Fraction(code, name, status, creationDate, updateDate, author, comment, internationalName, nature, supportCode, actif, jobExecutionId)
  }

  val codeRead: Reads[String] = (__ \ "code").read[String]
  val replaceCodeRead: Reads[(String, String)] = ((__ \ "code").read[String] and (__ \ "replaceCode").read[String]).tupled
}
