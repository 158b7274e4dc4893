package synchro

import fr.aquasys.aqua6bo.models.establishment.EstablishmentAddress
import play.api.libs.json.{JsValue, Json}

import java.net.URLEncoder
import scala.io.Source
import scala.util.{Try, Using}

/** The address look-up service (at ADDRESS_URL): the places matching an address, as GeoJSON features. */
object AddressUtils {
  def buildQuery(address: EstablishmentAddress): Option[String] =
    Some(Seq(address.laneNumber, address.laneType, address.laneLabel, address.postalCode, address.cityName).flatten.mkString(" ").trim)
      .filter(_.nonEmpty)

  /** The features found for the query, in the commune of that code when there is one. */
  def get(query: String, cityCode: Option[String]): Try[Seq[JsValue]] = {
    val url = sys.env.getOrElse("ADDRESS_URL", "https://address.example") + "/search/?" +
      cityCode.map(code => "citycode=" + URLEncoder.encode(code, "UTF-8") + "&").getOrElse("") + "q=" + URLEncoder.encode(query, "UTF-8")
    Using(Source.fromURL(url, "UTF-8"))(source => (Json.parse(source.mkString) \ "features").as[Seq[JsValue]])
  }

  /** The longitude and latitude of a feature's point. */
  def coordinates(feature: JsValue): Option[(Double, Double)] =
    (feature \ "geometry" \ "coordinates").asOpt[Seq[Double]].collect { case Seq(x, y, _*) => (x, y) }
}
