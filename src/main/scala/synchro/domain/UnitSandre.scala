package synchro.domain

import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * One unit of the referential service, as the unit sync job reads it.
 */
case class UnitSandre(code: String, label: Option[String] = None, symbol: Option[String] = None, state: Option[String] = None,
                      creationDate: Option[DateTime] = None, updateDate: Option[DateTime] = None, author: Option[String] = None,
                      comment: Option[String] = None, internationalName: Option[String] = None, reference: Option[String] = None)

object UnitSandre {
  implicit val format: Format[UnitSandre] = Json.format[UnitSandre]
}
