// Stand-in for the maker's data-access library: a contributor, one row of intervenants.
package fr.aquasys.daeau.referentials.contributor.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class Contributor(id: Int, name: Option[String] = None, siret: Option[String] = None, sandreCode: Option[String] = None,
                       mnemonique: Option[String] = None, status: Option[String] = None, creationDate: Option[DateTime] = None,
                       updateDate: Option[DateTime] = None, author: Option[String] = None, addressComplement: Option[String] = None,
                       road: Option[String] = None, statePlace: Option[String] = None, city: Option[String] = None,
                       department: Option[String] = None, comments: Option[String] = None, domain: Option[Int] = None,
                       email: Option[String] = None, phoneTel: Option[String] = None, phoneTelSecond: Option[String] = None,
                       fax: Option[String] = None, mobile: Option[String] = None, cityCode: Option[String] = None,
                       cedexCode: Option[Double] = None, otherReference: Option[String] = None, postalCode: Option[String] = None,
                       contributorCode: Option[Int] = None, publicSchedule: Option[String] = None, schedule: Option[String] = None,
                       cityCodeDelegate: Option[String] = None, postalCodeDelegate: Option[String] = None, x: Option[Double] = None,
                       y: Option[Double] = None, projection: Option[Int] = None, jobExecutionId: Option[Long] = None,
                       loginmaj: Option[String] = None, datemaj: Option[DateTime] = None) {
  /** The columns written on create and update, each with its value. */
  def columns: Seq[NamedParameter] = Seq[NamedParameter]("codeintervenant" -> id, "nom" -> name, "siret" -> siret,
    "codesandre" -> sandreCode, "mnemonique" -> mnemonique, "statut" -> status, "datecreation" -> creationDate.map(_.toDate),
    "datemiseajour" -> updateDate.map(_.toDate), "auteur" -> author, "complementadresse" -> addressComplement, "rue" -> road,
    "lieudit" -> statePlace, "ville" -> city, "departement" -> department, "commentaires" -> comments, "domaines" -> domain,
    "email" -> email, "telephone" -> phoneTel, "telephone2" -> phoneTelSecond, "fax" -> fax, "portable" -> mobile,
    "codecommune" -> cityCode, "codecedex" -> cedexCode, "referencesautres" -> otherReference, "codepostal" -> postalCode,
    "codegestionnaire" -> contributorCode, "horairespublic" -> publicSchedule, "horaires" -> schedule,
    "communedeleguee" -> cityCodeDelegate, "codepostaldeleguee" -> postalCodeDelegate, "x" -> x, "y" -> y,
    "projection" -> projection, "jobexecutionid" -> jobExecutionId)
}

object Contributor {
  implicit val format: Format[Contributor] = Jsonx.formatCaseClass[Contributor]

  val parser: RowParser[Contributor] = RowParser(row => Success(Contributor(row[Int]("codeintervenant"), row[Option[String]]("nom"),
    row[Option[String]]("siret"), row[Option[String]]("codesandre"), row[Option[String]]("mnemonique"),
    row[Option[String]]("statut"), row[Option[DateTime]]("datecreation"), row[Option[DateTime]]("datemiseajour"),
    row[Option[String]]("auteur"), row[Option[String]]("complementadresse"), row[Option[String]]("rue"),
    row[Option[String]]("lieudit"), row[Option[String]]("ville"), row[Option[String]]("departement"),
    row[Option[String]]("commentaires"), row[Option[Int]]("domaines"), row[Option[String]]("email"),
    row[Option[String]]("telephone"), row[Option[String]]("telephone2"), row[Option[String]]("fax"),
    row[Option[String]]("portable"), row[Option[String]]("codecommune"), row[Option[Double]]("codecedex"),
    row[Option[String]]("referencesautres"), row[Option[String]]("codepostal"), row[Option[Int]]("codegestionnaire"),
    row[Option[String]]("horairespublic"), row[Option[String]]("horaires"), row[Option[String]]("communedeleguee"),
    row[Option[String]]("codepostaldeleguee"), row[Option[Double]]("x"), row[Option[Double]]("y"),
    row[Option[Int]]("projection"), row[Option[Long]]("jobexecutionid"), row[Option[String]]("loginmaj"),
    row[Option[DateTime]]("datemaj"))))

  val codeRead: Reads[String] = (JsPath \ "code").read[String]
  val siretRead: Reads[String] = (JsPath \ "siret").read[String]
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
  val replaceIdsRead: Reads[(Int, Int)] = ((JsPath \ "id").read[Int] and (JsPath \ "replaceId").read[Int]) tupled
}

case class ContributorLight(id: Int, sandreCode: Option[String])

object ContributorLight {
  val parser: RowParser[ContributorLight] = SqlParser.int("codeintervenant") ~ SqlParser.get[Option[String]]("codesandre") map {
    case id ~ sandreCode => ContributorLight(id, sandreCode)
  }
}

/** The body of the contributors table read: an optional text searched in name, SIRET and Sandre code, and a page. */
case class ContributorTableInput(searchValue: Option[String], page: Option[Int], nbElements: Option[Int])

object ContributorTableInput {
  implicit val reads: Reads[ContributorTableInput] = Json.reads[ContributorTableInput]
}

/** A group of contributors: its code, its name and the ids of its contributors. */
case class ContributorGroup(code: Option[Int] = None, name: Option[String] = None, contributors: Seq[Int] = Nil)

object ContributorGroup {
  implicit val format: OFormat[ContributorGroup] = Json.using[Json.WithDefaultValues].format[ContributorGroup]
}
