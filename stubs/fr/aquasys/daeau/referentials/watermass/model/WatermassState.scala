// Stand-in for the maker's data-access library: one state (by type) of a watermass, one row of masses_eaux_etats.
package fr.aquasys.daeau.referentials.watermass.model

import anorm.SqlParser._
import anorm._
import play.api.libs.json._

case class WatermassState(code: String, stateType: String, state: Option[String] = None)

object WatermassState {
  implicit val format: OFormat[WatermassState] = Json.format[WatermassState]

  val parser: RowParser[WatermassState] = str("code_me") ~ str("type_etat") ~ get[Option[String]]("etat") map {
    case code ~ stateType ~ state => WatermassState(code, stateType, state)
  }
}
