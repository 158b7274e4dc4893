package watershed.model

import anorm.SqlParser._
import anorm._
import play.api.libs.json.{Json, OFormat}

import java.sql.Connection

/**
 * A station as the stations table holds it, read for the stations lying in a watermass or a watershed.
 */
case class Station(id: Int, stationType: Option[String], code: Option[String], name: Option[String])

object Station {
  implicit val format: OFormat[Station] = Json.format[Station]

  val parser: RowParser[Station] = int("id") ~ get[Option[String]]("typestation") ~ get[Option[String]]("code") ~
    get[Option[String]]("nom") map { case id ~ stationType ~ code ~ name => Station(id, stationType, code, name) }

  def inWatermass(code: String)(implicit c: Connection): Seq[Station] =
    SQL"select * from stations where codemasseeau = $code order by id".as(parser.*)

  def inWatershed(id: Int)(implicit c: Connection): Seq[Station] =
    SQL"select * from stations where idbassinversant = $id order by id".as(parser.*)
}
