// Stand-in for the maker's web-service client: the establishment and ICPE look-ups by SIRET, over HTTP at AQUA6BO_URL.
package fr.aquasys.aqua6bo.client

import fr.aquasys.aqua6bo.models.establishment.Establishment
import fr.aquasys.aqua6bo.models.icpe.ICPE
import play.api.libs.json.{Json, Reads}

import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.{URI, URLEncoder}
import scala.util.Try

object Aqua6BOClient {
  private val http = HttpClient.newHttpClient()

  /** The record of this SIRET: None where the service answers 404, a failure for any other status. */
  private def record[T: Reads](path: String, siret: String, token: String): Try[Option[T]] = Try {
    val url = sys.env.getOrElse("AQUA6BO_URL", "https://aqua6bo.example") + path + URLEncoder.encode(siret, "UTF-8")
    val response = http.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", token).build(), HttpResponse.BodyHandlers.ofString())
    response.statusCode() match {
      case 200 => Some(Json.parse(response.body()).as[T])
      case 404 => None
      case status => throw new IllegalStateException("Status " + status + " : " + response.body())
    }
  }

  class EstablishmentAPI(implicit token: String) {
    def get(siret: String): Try[Option[Establishment]] = record[Establishment]("/data/establishment?siret=", siret, token)
  }

  class ICPE_API(implicit token: String) {
    def getBySiret(siret: String): Try[Option[ICPE]] = record[ICPE]("/data/icpe?siret=", siret, token)
  }
}
