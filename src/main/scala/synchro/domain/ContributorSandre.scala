/*
 * Holds one contributor record, with every field optional and defaulting to None, and converts it
 * to and from database rows and JSON. Rows are read by an Anorm parser that names each column and
 * builds the record from them in positional order. JSON goes both ways through formats derived
 * field by field from the case class. There is also a sequence reader and a reader that takes only
 * the siret property.
 */
package synchro.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.~
import anorm._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

/**
  * Classe ContributorSandre
  */
case class ContributorSandre (name:Option[String] = None,
                              siret:Option[String] = None,
                              sandre: Option[String] = None,
                              creationDate: Option[DateTime] = None,
                              status: Option[String] = None,
                              updateDate: Option[DateTime] = None,
                              auteur: Option[String] = None,
                              mnemonique: Option[String] = None,
                              postalBox: Option[String] = None,
                              addressComplement: Option[String] = None,
                              road: Option[String] = None,
                              statePlace: Option[String] = None,
                              city: Option[String] = None,
                              department: Option[String] = None,
                              comments: Option[String] = None,
                              domain: Option[Int] = None,
                              email: Option[String] = None,
                              phoneTel: Option[String] = None,
                              phoneTelSecond: Option[String] = None,
                              fax: Option[String] = None,
                              mobile: Option[String] = None,
                              cityCode: Option[String] = None,
                              cedexCode: Option[Double] = None,
                              otherReference: Option[String] = None,
                              codepostal:Option[String] = None,
                              contributorCode: Option[Int] = None,
                              raisonsociale: Option[String] = None,
                              titre: Option[String] = None,
                              jobexecutionid: Option[Long] = None,
                              loginmaj:Option[String] = None,
                              datemaj:Option[DateTime] = None,
                              publicSchedule: Option[String] = None,
                              schedule: Option[String] = None,
                              cityCodeDelegate: Option[String] = None,
                              postalCodeDelegate: Option[String] = None) {

}
/**
 * The companion object holds the converters. writes and interFormat are derived the same way, but
 * only interFormat is implicit, so it is the one found by Json.toJson and Json.fromJson.
 */
object ContributorSandre {
  /**
    * Sérialiseur : web service => JSON
    */
  val writes: Format[ContributorSandre] = Jsonx.formatCaseClass[ContributorSandre]
  /**
   * Each get on an Option type yields None for a SQL NULL but fails the row if the named column is
   * absent from the result set. A query used with this parser must therefore select all 35 columns
   * under these exact names.
   */
  implicit val parser: RowParser[ContributorSandre] = {
    // The column names differ from the field names in several places: codegestionnaire fills
    // contributorCode, raisonsocaile fills raisonsociale, horairesPublic fills publicSchedule,
    // horaires fills schedule, communedeleguee fills cityCodeDelegate and codepostaldeleguee fills
    // postalCodeDelegate. Renaming a column means changing only its string here. Reordering a line
    // also means reordering the pattern below.
    get[Option[String]]("name") ~
      get[Option[String]]("siret") ~
      get[Option[String]]("sandre") ~
      get[Option[DateTime]]("creationDate") ~
      get[Option[String]]("status") ~
      get[Option[DateTime]]("updateDate") ~
      get[Option[String]]("auteur") ~
      get[Option[String]]("mnemonique") ~
      get[Option[String]]("postalBox") ~
      get[Option[String]]("addressComplement") ~
      get[Option[String]]("road") ~
      get[Option[String]]("statePlace") ~
      get[Option[String]]("city") ~
      get[Option[String]]("department") ~
      get[Option[String]]("comments") ~
      get[Option[Int]]("domain") ~
      get[Option[String]]("email") ~
      get[Option[String]]("phoneTel") ~
      get[Option[String]]("phoneTelSecond") ~
      get[Option[String]]("fax") ~
      get[Option[String]]("mobile") ~
      get[Option[String]]("cityCode") ~
      get[Option[Double]]("cedexCode") ~
      get[Option[String]]("otherReference") ~
      get[Option[String]]("codepostal") ~
      get[Option[Int]]("codegestionnaire") ~
      get[Option[String]]("raisonsocaile") ~
      get[Option[String]]("titre") ~
      get[Option[Long]]("jobexecutionid") ~
      get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("horairesPublic") ~
      get[Option[String]]("horaires") ~
      get[Option[String]]("communedeleguee") ~
      get[Option[String]]("codepostaldeleguee") map {
      // The ~ chain nests to the left, so this pattern binds values by position, not by name.
      // Because the same order is used to call the constructor, swapping two lines of the same
      // type above would put one column's value into another field without any error. For example,
      // if the lines for phoneTel and fax were exchanged, each would take the other's value.
      case name ~ siret ~ sandre ~ creationDate ~ status ~ updateDate ~ auteur ~ mnemonique ~ postalBox ~
        addressComplement ~ road ~ statePlace ~ city ~ department ~ comments ~ domain ~ email ~ phoneTel ~
        phoneTelSecond ~ fax ~ mobile ~ cityCode ~ cedexCode ~ otherReference ~ codepostal ~ contributorCode ~
        raisonsociale ~ titre ~ jobexecutionid ~ loginmaj ~ datemaj ~ publicSchedule ~ schedule ~
        cityCodeDelegate ~ postalCodeDelegate => ContributorSandre(name, siret, sandre, creationDate, status,
        updateDate, auteur, mnemonique, postalBox, addressComplement, road, statePlace, city, department, comments,
        domain, email, phoneTel, phoneTelSecond, fax, mobile, cityCode, cedexCode, otherReference, codepostal,
        contributorCode, raisonsociale, titre, jobexecutionid, loginmaj, datemaj, publicSchedule, schedule,
        cityCodeDelegate, postalCodeDelegate)
    }
  }
  /**
    * Sérialiseur JSON -> objet Scala
    */
  implicit val interFormat: Format[ContributorSandre] = Jsonx.formatCaseClass[ContributorSandre]
  /**
    * Sérialiseur JSON -> objet Scala pour une séquence d'objets
    */
  val interReads: Reads[Seq[ContributorSandre]] = Reads.seq[ContributorSandre](interFormat)
  /**
    * Lecteur spécifique de la propriété "siret"
    */
  val siretRead: Reads[String] = (JsPath \ "siret").read[String]
}
