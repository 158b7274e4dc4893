// Stand-in for the maker's data-access library: a watermass, one row of masses_eaux.
package fr.aquasys.daeau.referentials.watermass.model

import anorm.SqlParser._
import anorm._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class Watermass(code: String, europeanCode: Option[String] = None, label: Option[String] = None,
                     creationDate: Option[DateTime] = None)

object Watermass {
  implicit val format: OFormat[Watermass] = Json.format[Watermass]

  val parser: RowParser[Watermass] = str("code_me") ~ get[Option[String]]("code_europeen") ~ get[Option[String]]("libelle") ~
    get[Option[DateTime]]("date_insertion") map {
    case code ~ europeanCode ~ label ~ creationDate => Watermass(code, europeanCode, label, creationDate)
  }

  val watermassUpdateRead: Reads[Watermass] = format
  val codeRead: Reads[String] = (__ \ "code").read[String]
  val replaceCodeRead: Reads[(String, String)] = ((__ \ "code").read[String] and (__ \ "replaceCode").read[String]).tupled
}
