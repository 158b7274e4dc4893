package synchro.domain

import play.api.libs.json.{Json, OFormat}

/**
 * A watershed (DCE basin) as the referential service, the CSV and the XML files give it.
 */
case class WaterShedSandre(CdEuBassinDCE: Option[String], NomBassinDCE: Option[String])

object WaterShedSandre {
  implicit val format: OFormat[WaterShedSandre] = Json.format[WaterShedSandre]
}
