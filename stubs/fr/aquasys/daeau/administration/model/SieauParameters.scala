// Stand-in for the maker's data-access library: one global parameter of a module (row of parametres_sieau).
package fr.aquasys.daeau.administration.model

import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

case class SieauParameters(parameter: String, module: String = "SIEAU", value: Option[String] = None,
                           updateDate: Option[DateTime] = None, updateLogin: Option[String] = None)

object SieauParameters {
  implicit val format: OFormat[SieauParameters] = Json.using[Json.WithDefaultValues].format[SieauParameters]

  val parser = get[String]("parametre") ~ get[String]("module") ~ get[Option[String]]("valeur") ~
    get[Option[DateTime]]("datemaj") ~ get[Option[String]]("loginmaj") map {
    case parameter ~ module ~ value ~ updateDate ~ updateLogin => SieauParameters(parameter, module, value, updateDate, updateLogin)
  }
}
