/*
 * Models one watermass record from the referential service, with every field optional, and gives
 * it a Play JSON format.
 */
package synchro.domain

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/**
 * A watermass as the referential service answers it.
 */
case class WaterMassSandre(CdMasseDEau: Option[String], CdEuMasseDEau: Option[String], NomMasseDEau: Option[String],
                           DateCreationMasseDEau: Option[DateTime])

object WaterMassSandre {
  /**
   * JSON keys are the field names exactly, and the DateTime field is read and written through the
   * implicit format imported from DateTimeFormatUtil.
   */
  implicit val format: OFormat[WaterMassSandre] = Json.format[WaterMassSandre]
}
