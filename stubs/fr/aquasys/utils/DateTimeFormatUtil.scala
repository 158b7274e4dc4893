// Stand-in for the maker's utility library: Joda DateTime JSON formats (ISO text or epoch milliseconds in, ISO text out).
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json._

object DateTimeFormatUtil {
  implicit val datetimeFormat: Format[DateTime] = Format(Reads {
    case JsNumber(millis) => JsSuccess(new DateTime(millis.toLong))
    case JsString(text) => scala.util.Try(DateTime.parse(text.trim.replace(' ', 'T'))).map(JsSuccess(_)).getOrElse(JsError("error.expected.date"))
    case _ => JsError("error.expected.date")
  }, Writes(date => JsString(date.toString)))

  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format(
    Reads.optionWithNull(datetimeFormat), Writes(_.map(datetimeFormat.writes).getOrElse(JsNull)))
}
