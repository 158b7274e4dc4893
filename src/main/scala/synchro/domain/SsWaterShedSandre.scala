package synchro.domain

import play.api.libs.json.{Json, OFormat}

/**
 * A sub-watershed (administrative DCE sub-basin) as the referential service and the XML files give it.
 */
case class SsWaterShedSandre(CdEuSsBassinDCEAdmin: String, NomSsBassinDCEAdmin: Option[String])

object SsWaterShedSandre {
  implicit val format: OFormat[SsWaterShedSandre] = Json.format[SsWaterShedSandre]
}
