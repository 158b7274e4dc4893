/*
 * Exposes the contributor referential as message routes, each taking the message JSON and
 * answering JSON text. Routes that need input hand the message to Answer with a reader for the
 * expected shape, a label naming the action and a function that turns the read value into JSON
 * from ContributorsDao. The other routes ignore the message and serialise a DAO result directly.
 * The station routes share one private helper that differs only by the station type string. The
 * status and domain lists come from SandreCodeDao rather than ContributorsDao, and no state is
 * kept between calls.
 */
package contributor.controller

import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model._
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.utils.CommonReadUtil._
import play.api.libs.json._
import watermass.Answer

import javax.inject.{Inject, Singleton}

@Singleton
class ContributorController @Inject()(contributorsDao: ContributorsDao, sandreCodeDao: SandreCodeDao) {
  /**
   * Within this class only getAll uses it: the message must match the user shape there, though the
   * value read is then dropped.
   */
  val userRead: Reads[String] = userReads

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Contributor.codeRead, "get contributor")(code => Json.toJson(contributorsDao.get(code)))

  def getContributorsTable(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, ContributorTableInput.reads, "get contributors table")(input => Json.toJson(contributorsDao.getTable(input)))

  def getWithSiret(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Contributor.siretRead, "get contributor by siret")(siret => Json.toJson(contributorsDao.getBySiret(siret)))

  /**
   * getMax, getCount and purge read nothing from the message, so any body is accepted.
   */
  def getMax(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(contributorsDao.getMax).toString()

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(contributorsDao.getCount).toString()

  def getWithId(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Contributor.idRead, "get contributor by id")(id => Json.toJson(contributorsDao.getById(id)))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // update and create read a whole contributor with Contributor.format and pass the route's user
    // argument to the DAO, not anything found in the message.
    Answer(message, Contributor.format, "update contributor")(contributor => Json.toJson(contributorsDao.update(contributor, user)))

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Contributor.format, "create contributor")(contributor => Json.toJson(contributorsDao.create(contributor, user)))

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Contributor.idRead, "count contributor uses")(id => Json.toJson(contributorsDao.getCountDelete(id)))

  /**
   * The message must be a full contributor for Contributor.format to accept it, yet only its id
   * reaches the DAO.
   */
  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Contributor.format, "delete contributor")(contributor => Json.toJson(contributorsDao.delete(contributor.id)))

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(contributorsDao.purge()).toString()

  /**
   * replaceIdsRead yields a pair whose first element goes to replace as id and whose second goes
   * as replaceId, in that order.
   */
  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Contributor.replaceIdsRead, "replace contributor") { case (id, replaceId) => Json.toJson(contributorsDao.replace(id, replaceId)) }

  /**
   * Shared by the four find…StationContributors routes; with stationType "quality" the label
   * becomes "get quality station contributors", and the read id is passed on wrapped in Some.
   */
  private def stationContributors(message: JsValue, stationType: String): String =
    Answer(message, Contributor.idRead, "get " + stationType + " station contributors")(id =>
      Json.toJson(contributorsDao.getStationContributors(stationType, Some(id))))

  def findQualitometerStationContributors(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    stationContributors(message, "quality")

  def findPiezometerStationContributors(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    stationContributors(message, "piezometry")

  def findPluviometerStationContributors(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    stationContributors(message, "pluviometry")

  def findHydrologicalStationContributors(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    stationContributors(message, "hydrometry")

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, userRead, "get contributors")(_ => Json.toJson(contributorsDao.getAll()))

  /**
   * These pass None instead of an id and do not read the message, so getStationContributors gets
   * only the station type.
   */
  def findPiezoTypeContributors(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(contributorsDao.getStationContributors("piezometry", None)).toString()

  def findPluvioTypeContributors(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(contributorsDao.getStationContributors("pluviometry", None)).toString()

  /**
   * Statuses and domains differ only in the code string given to getSandreList.
   */
  def getStatuts(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(sandreCodeDao.getSandreList("INTERVENANTS.STATUT")).toString()

  def getDomains(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(sandreCodeDao.getSandreList("INTERVENANTS.DOMAINES")).toString()

  /**
   * The three analysis routes differ only in the key string passed to getAnalysisContributors.
   */
  def getProducers(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(contributorsDao.getAnalysisContributors("codeproducteur")).toString()

  def getLaboratories(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(contributorsDao.getAnalysisContributors("codelaboratoire")).toString()

  def getDeterminators(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(contributorsDao.getAnalysisContributors("codedeterminateur")).toString()
}
