// Stand-in for the maker's data-access library: a parameter group (row of analyses_groupes) and a group's link to a parameter.
package fr.aquasys.daeau.referentials.parameter.model

import anorm.{Macro, RowParser}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

case class ParameterGroup(id: Int, name: Option[String] = None, statut: Option[String] = None, author: Option[String] = None,
                          dateCreation: Option[DateTime] = None, dateUpdate: Option[DateTime] = None,
                          shortName: Option[String] = None, idFather: Option[Int] = None)

object ParameterGroup {
  implicit val format: OFormat[ParameterGroup] = Json.using[Json.WithDefaultValues].format[ParameterGroup]

  val parser: RowParser[ParameterGroup] =
    Macro.parser[ParameterGroup]("id", "nom", "statut", "auteur", "datecreation", "datemaj", "libellecourt", "idpere")
}

case class ParameterGroupLink(groupId: Int, parameterCode: String)

object ParameterGroupLink {
  implicit val format: OFormat[ParameterGroupLink] = Json.format[ParameterGroupLink]

  val parser: RowParser[ParameterGroupLink] = Macro.parser[ParameterGroupLink]("idgroupe", "codeparametre")
}
