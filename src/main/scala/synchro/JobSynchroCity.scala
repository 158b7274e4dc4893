/*
 * Refreshes the communes table from three kinds of remote source and marks the COMMUNES
 * referential entry as updated. execute fetches a city list from a back-office endpoint and passes
 * it to CityDao.synchro, then reads the communes rows back through getAllCities. For each city it
 * fetches phone and email in parallel through getCityInfo and the XML file lookup, and the agency
 * number from a SANDRE query, both through loadXml. It then writes each batch in one transaction
 * with setEmailAndPhone and setAgency, broadcasts a refresh event and updates the referential
 * entry. An optional department filter from the job input narrows every step.
 */
package synchro

import scala.concurrent.duration._
import javax.inject.{Inject, Singleton}
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.collection.parallel.CollectionConverters._
import play.api.db.Database
import anorm._
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.{ReferencialRouting, SSERouting}
import fr.aquasys.rabbitmq.domain.JobInput
import sandre.dao.ReferentialSandreCodeDao

import fr.aquasys.daeau.referentials.city.model.CityGeo
import org.joda.time.DateTime
import play.api.libs.json._
import synchro.domain._
import fr.aquasys.daeau.job.model.JobState._
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.rabbitmq.util.{LogUtil, SSEUtil}
import fr.aquasys.utils.JobLogUtil

import scala.util.{Failure, Success}

@Singleton
class JobSynchroCity @Inject() () (implicit ws: WSClient, JobLogUtil: JobLogUtil,
                                   SSEUtil: SSEUtil, referentialSandreCodeDao: ReferentialSandreCodeDao,
                                   cityDaoDaeau : CityDao, db: Database, LogUtil: LogUtil) extends Model {
  override def getRoutingKey(): String = ReferencialRouting.SYNCHROJOB_CITY

  /**
   * Only the first filter string is read: quotes and closing braces are removed and the rest is
   * split on ":", so {"department":"75"} yields "75" as element 1.
   */
  override def execute(routingKey: String, jobInput: JobInput): Unit = {
    val jobExecutionId = jobInput.jobExecutionId
    val filters = if (jobInput.filters.isDefined && jobInput.filters.get.size > 0) {
      val department = jobInput.filters.get.head.replaceAll("}", "").replaceAll("\"", "").split(":")
      // Values shorter than 10 characters become a department code of at least two characters. For
      // example "1" becomes "01", "75" stays "75" and the overseas "974" stays "974".
      if(department(1).length < 10) {
        val input = "0" + department(1)
        // The padded string is one character longer than the value, so takeRight keeps the whole
        // value when it has two or more characters and adds the zero only to a single character.
        Some(input.takeRight(math.max(2, department(1).length)))
      } else Some(department(1))
    } else None

    if (filters.isDefined) JobLogUtil.log(jobExecutionId, INFO, " filtre : " + filters.get, "")
    else JobLogUtil.log(jobExecutionId, INFO, "No filtre ", "")

    JobLogUtil.log(jobExecutionId, INFO, "Part 1: Get city ", "")
    // AQUA6BO_URL overrides the default base URL, and the path suffix is always appended.
    val url: String = sys.env.getOrElse("AQUA6BO_URL", "https://backoffice.example") + "/data/referential/city/All"

    try {
      // The request timeout and the Await both allow five minutes. A timeout or HTTP failure
      // throws into the catch below, so parts 1 and 2 are skipped as a whole.
      val res = Await.result(ws.url(url).withHeaders("Authorization"->"<authorization-token>").withRequestTimeout(5.minutes).get(), 5.minutes)
      val samples: JsValue = res.json
      // On a JSON validation error the list is empty and synchro still runs with Nil. With a
      // filter, only cities whose departmentCode equals it exactly are kept.
      val tabCity: Seq[CityGeo] = samples.validate[Seq[CityGeo]].fold(
        errors => {
          JobLogUtil.log(jobExecutionId, ERROR, "Error validating json from insee API : ", "")
          LogUtil.error("Errors: " + JsError.toJson(errors).toString())
          Nil
        },
        validCities => {
          filters match {
            case Some(code) => validCities.filter(code == _.departmentCode)
            case _ => validCities
          }
        }
      )

      JobLogUtil.log(jobExecutionId, INFO, tabCity.length + " city receive", "")

      JobLogUtil.log(jobExecutionId, INFO, "Part 2 : Insert or Update city", "")
      val result = cityDaoDaeau.synchro(tabCity, false)
      // The first tuple element is logged as the update count and the second as the insert count.
      JobLogUtil.log(jobExecutionId, INFO, "update " + result._1 + " insert " + result._2, "")

    } catch {
      // A failure in parts 1 and 2 is only logged. The job still goes on to update the rows
      // already in the table.
      case (e:Exception) =>{
        LogUtil.printError(e)
        JobLogUtil.log(jobExecutionId, ERROR, "Error validating json from insee API : ", "")
      }
    }

    // Codes are checked before any later code.get call. A city with no country code counts as
    // French. The filter is compared with as many first characters of the code as it has.
    val cities = getAllCities()
      .filter(city => city.code.isDefined && city.code.get.length != 0 &&
        (city.countryCode.isEmpty || city.countryCode.get == "FR") &&
        (filters.isEmpty || filters.get == city.code.get.take(filters.get.length)))

    JobLogUtil.log(jobExecutionId, INFO, "Part 3 : Updating city emails and phones", "")
    // Lookups run on the default parallel pool. getCityInfo returns None on failure and flatten
    // drops those, so the logged count is the number of cities that succeeded. seq returns to a
    // sequential collection before the single-transaction update.
    val cityCoordinates = cities.par.map(city => {
      getCityInfo(jobExecutionId, city.code)
    }).seq.flatten
    JobLogUtil.log(jobExecutionId, INFO, cityCoordinates.length + " city email and phones fetched. Begin of database update...", "")
    val updatedCount = setEmailAndPhone(cityCoordinates)
    JobLogUtil.log(jobExecutionId, SUCCESS, updatedCount + " city email and phones updated", "")
    
    JobLogUtil.log(jobExecutionId, INFO, "Part 4 : Updating city agency", "")
    val cityAgencies = cities.par.map(city => {
      // The SANDRE filter XML is URL-encoded into the query string. The base URL comes from
      // SANDRE_URL when it is set.
      val url = sys.env.getOrElse("SANDRE_URL", "https://api.sandre.eaufrance.fr") + "/referentiels/v1/com?outputSchema=SANDREv4&filter=" + java.net.URLEncoder.encode("<Filter><IS><Field>CdCommune</Field><Value>" +
        city.code.get + "</Value></IS></Filter>", "UTF-8")
      val t = scala.util.Try {
        val response = loadXml(url)
        // Missing nodes give an empty string, which leads to the code-only CityInfos. A
        // non-numeric value makes toInt throw inside the Try, so that city is logged as an ERROR
        // and skipped.
        val agency = (response \\ "Referentiel" \ "Commune" \ "CircAdminBassin" \ "NumCircAdminBassin").text

        if(agency.length > 0)
          CityInfos(code = city.code, agency = Some(agency.toInt))
        else
          CityInfos(city.code)
      }

      t match {
        case Success(coordinates) => {
          Some(coordinates)
        }
        // An XML parse failure is read as the city being unknown to the service, and is logged
        // only as a warning.
        case Failure(e: org.xml.sax.SAXParseException) => {
          JobLogUtil.log(jobExecutionId, WARNING, "Called url : " + url, city.code.get)
          JobLogUtil.log(jobExecutionId, WARNING, "City does not found", city.code.get)
          None
        }
        case Failure(e) => {
          LogUtil.printError(e)
          JobLogUtil.log(jobExecutionId, ERROR, "Called url : " + url, city.code.get)
          JobLogUtil.log(jobExecutionId, ERROR, "Error while updating city agency : " + e.getMessage, city.code.get)
          None
        }
      }
    }).seq.flatten
    JobLogUtil.log(jobExecutionId, INFO, cityAgencies.length + " city agency fetched. Begin of database update...", "")
    // Every fetched city is written, including those whose CityInfos was built with the code
    // alone.
    val updatedAgency = setAgency(cityAgencies)
    JobLogUtil.log(jobExecutionId, SUCCESS, updatedAgency + " city agency updated", "")

    // The broadcast comes after both database updates, so listeners reload data that is already
    // written.
    SSEUtil.broadcast(SSERouting.SSE_CITY_REFRESH, "")

    // Each entry returned for COMMUNES is saved with status "2", the current time and the job's
    // user.
    referentialSandreCodeDao.get("COMMUNES").foreach(ref => {
      val copyRef = ref.copy(status = Some("2"), updateDate = Some(new DateTime), user = jobInput.user)
      referentialSandreCodeDao.update(copyRef)
    })

  }

  // SAX parser with external entities and external DTD loading disabled
  private def loadXml(url: String) = {
    // A new factory and parser are built on each call, so parallel callers share no parser.
    // Network and parse errors propagate to the caller's Try.
    val factory = javax.xml.parsers.SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    scala.xml.XML.withSAXParser(factory.newSAXParser()).load(url)
  }

  // Tries the city files from -04 down to -01 until one can be read
  def getCityInfo(jobExecutionId: Long, code: Option[String]): Option[CityInfos] = {
    // Overseas codes beginning with "97" use a three-character directory, for example "97411"
    // gives "974" and "75056" gives "75". code must be Some, or code.get throws; execute passes
    // only cities with a non-empty code.
    val indicatif = if (code.get.take(2).equalsIgnoreCase("97")) {
      code.get.take(3)
    }
    else {
      code.get.take(2)
    }
    val urlSupport4 = sys.env.getOrElse("TOWNHALL_URL", "https://download.example") + "/referentiels/" + indicatif + "/mairie-" + code.get + "-04.xml"
    val urlSupport3 = sys.env.getOrElse("TOWNHALL_URL", "https://download.example") + "/referentiels/" + indicatif + "/mairie-" + code.get + "-03.xml"
    val urlSupport2 = sys.env.getOrElse("TOWNHALL_URL", "https://download.example") + "/referentiels/" + indicatif + "/mairie-" + code.get + "-02.xml"
    val urlSupport = sys.env.getOrElse("TOWNHALL_URL", "https://download.example") + "/referentiels/" + indicatif + "/mairie-" + code.get + "-01.xml"

    val t = scala.util.Try {
      val response = loadXml(urlSupport4)
      val organism = response \\ "Organisme"
      val coordinatesNode = organism \\ "CoordonnéesNum"
      val tel = (coordinatesNode \ "Téléphone").text
      val email = (coordinatesNode \ "Email").text

      // Absent Téléphone or Email elements produce empty strings, not None. So any file that
      // parses ends the search, even if it holds no coordinates.
      CityInfos(code = code, phone = Some(tel), email = Some(email))
    }

    t match {
      case Success(coordinates) => {
        return Some(coordinates)
      }
      // Any failure on the -04 file, whether network or parse, moves on to -03, and so on down to
      // -01.
      case Failure(e) => {

        val t = scala.util.Try {
          val response = loadXml(urlSupport3)
          val organism = response \\ "Organisme"
          val coordinatesNode = organism \\ "CoordonnéesNum"
          val tel = (coordinatesNode \ "Téléphone").text
          val email = (coordinatesNode \ "Email").text

          CityInfos(code = code, phone = Some(tel), email = Some(email))
        }

        t match {
          case Success(coordinates) => {
            return Some(coordinates)
          }
          case Failure(e) => {

            val t = scala.util.Try {
              val response = loadXml(urlSupport2)
              val organism = response \\ "Organisme"
              val coordinatesNode = organism \\ "CoordonnéesNum"
              val tel = (coordinatesNode \ "Téléphone").text
              val email = (coordinatesNode \ "Email").text

              CityInfos(code = code, phone = Some(tel), email = Some(email))
            }

            t match {
              case Success(coordinates) => {
                return Some(coordinates)
              }
              case Failure(e) => {

                val t = scala.util.Try {
                  val response = loadXml(urlSupport)
                  val organism = response \\ "Organisme"
                  val coordinatesNode = organism \\ "CoordonnéesNum"
                  val tel = (coordinatesNode \ "Téléphone").text
                  val email = (coordinatesNode \ "Email").text

                  CityInfos(code = code, phone = Some(tel), email = Some(email))
                }

                t match {
                  case Success(coordinates) => {
                    return Some(coordinates)
                  }
                  // This point is reached only when all four files fail. The logged URL is always
                  // the -01 one.
                  case Failure(e: org.xml.sax.SAXParseException) => {
                    JobLogUtil.log(jobExecutionId, WARNING, "Called url : " + urlSupport, code.get)
                    JobLogUtil.log(jobExecutionId, WARNING, "City does not exists on Aquasys files.", code.get)
                    None
                  }
                  case Failure(e) => {
                    LogUtil.printError(e)
                    JobLogUtil.log(jobExecutionId, WARNING, "Called url : " + urlSupport, code.get)
                    JobLogUtil.log(jobExecutionId, WARNING, "Error while updating email and phone : " + e.getMessage, code.get)
                    None
                  }
                }
              }
              case Failure(e) => {
                LogUtil.printError(e)
                JobLogUtil.log(jobExecutionId, WARNING, "Called url : " + urlSupport, code.get)
                JobLogUtil.log(jobExecutionId, WARNING, "Error while updating email and phone : " + e.getMessage, code.get)
                None
              }
            }
          }
          case Failure(e) => {
            LogUtil.printError(e)
            JobLogUtil.log(jobExecutionId, WARNING, "Called url : " + urlSupport, code.get)
            JobLogUtil.log(jobExecutionId, WARNING, "Error while updating email and phone : " + e.getMessage, code.get)
            None
          }
        }
      }
      case Failure(e) => {
        LogUtil.printError(e)
        JobLogUtil.log(jobExecutionId, ERROR, "Called url : " + urlSupport, code.get)
        JobLogUtil.log(jobExecutionId, ERROR, "Error while updating email and phone : " + e.getMessage, code.get)
        None
      }
    }
  }

  /**
   * Reads every row of communes with no WHERE clause, so the code, country and department checks
   * are done in memory by execute. Columns are mapped by the parser defined on CityInfos.
   */
  def getAllCities(): Seq[CityInfos] = {
    db.withConnection { implicit c =>
      SQL"SELECT codecommune, nom, codepays, x, y, typeprojection, email, telephone, population, agencebassin  from communes"
        .as(CityInfos.parser.*)
    }
  }

  /**
   * All updates share one transaction, and the result is the sum of affected rows. A code with no
   * matching row adds 0, an empty list returns 0, and city.code must be defined.
   */
  def setEmailAndPhone(cities: Seq[CityInfos]): Int = {
    db.withTransaction { implicit c =>
      cities.map(city => {
        SQL"UPDATE communes SET email = ${city.email}, telephone = ${city.phone} WHERE codecommune=${city.code.get}".executeUpdate()
      })
    }.sum
  }

  /**
   * Same pattern as setEmailAndPhone: a None agency binds as SQL NULL, and the summed count covers
   * only rows whose codecommune matched.
   */
  def setAgency(cities: Seq[CityInfos]): Int = {
    db.withTransaction { implicit c =>
      cities.map(city => {
        SQL"UPDATE communes SET agencebassin = ${city.agency} WHERE codecommune=${city.code.get}".executeUpdate()
      })
    }.sum
  }
}
