// Stand-in for the maker's data-access library: a watershed, one row of bassins_versants.
package fr.aquasys.daeau.referentials.watershed.model

import anorm.SqlParser._
import anorm._
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * The id is the table's to give: a body without one reads as 0.
 */
case class Watershed(id: Int = 0, code: Option[String] = None, name: Option[String] = None)

object Watershed {
  implicit val format: OFormat[Watershed] = Json.using[Json.WithDefaultValues].format[Watershed]

  val parser: RowParser[Watershed] = int("id") ~ get[Option[String]]("code") ~ get[Option[String]]("nom") map {
    case id ~ code ~ name => Watershed(id, code, name)
  }

  val idRead: Reads[Int] = (__ \ "id").read[Int]
  val replaceIdsRead: Reads[(Int, Int)] = ((__ \ "id").read[Int] and (__ \ "replaceId").read[Int]).tupled
}
