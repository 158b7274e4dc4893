/*
 * Models one row of analyses_unites. It carries a JSON format keyed by the English field names, an
 * Anorm parser that maps the French column names onto those fields, and readers for code and
 * replacement-code bodies.
 */
package unit.model

import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * One row of analyses_unites; status is the Sandre status code ("0" to "3").
 */
case class Unit(code: String, name: Option[String] = None, symbol: Option[String] = None, status: Option[String] = None,
                creationDate: Option[DateTime] = None, updateDate: Option[DateTime] = None, author: Option[String] = None,
                comment: Option[String] = None, internationalName: Option[String] = None,
                internalCodes: Option[String] = None, active: Option[String] = None)

object Unit {
  /**
   * JSON keys follow the field names, such as symbol and internalCodes, and not the column names.
   */
  implicit val format: OFormat[Unit] = Json.format[Unit]

  /**
   * str("code") fails on a null code. Every other column may be null and then reads as None.
   */
  val parser = str("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("symbole") ~ get[Option[String]]("statut") ~
    get[Option[DateTime]]("datecreation") ~ get[Option[DateTime]]("datemodification") ~ get[Option[String]]("auteur") ~
    get[Option[String]]("commentaires") ~ get[Option[String]]("nominternational") ~ get[Option[String]]("codesinternes") ~
    get[Option[String]]("actif") map {
    case code ~ name ~ symbol ~ status ~ creationDate ~ updateDate ~ author ~ comment ~ internationalName ~ internalCodes ~ active =>
      // The fields are passed in the same order as the parsed columns, so adding a column means
      // changing both the chain and this call.
      Unit(code, name, symbol, status, creationDate, updateDate, author, comment, internationalName, internalCodes, active)
  }

  val codeRead: Reads[String] = (__ \ "code").read[String]
  /**
   * Both keys are required, so {"code":"1","replaceCode":"2"} reads as ("1","2").
   */
  val replaceCodeRead: Reads[(String, String)] = ((__ \ "code").read[String] and (__ \ "replaceCode").read[String]) tupled
}

/**
 * The update body is read with the same format as a full unit.
 */
object UnitInput {
  /** The update body is the unit row itself. */
  val readUpdateUnit: Reads[Unit] = Unit.format
}
