/*
 * Answers watermass messages. Handlers without a body call WatermassDao and write its result
 * directly, while body-driven handlers go through Answer, which gives a 400 text on a bad body.
 * Station lookups bypass the DAO and run SQL on a connection borrowed from db.
 */
package watermass

import fr.aquasys.daeau.referentials.watermass.domain.WatermassInput
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watermass.model.Watermass
import play.api.db.Database
import play.api.libs.json._
import watershed.model.Station

import javax.inject.{Inject, Singleton}

@Singleton
class WatermassController @Inject()(watermassDao: WatermassDao, db: Database) {

  def getAllWatermass(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The body is ignored, and every watermass is returned.
    Json.toJson(watermassDao.getAll()).toString()

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(watermassDao.count()).toString()

  def getWatermass(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, WatermassInput.codeReads, "get watermass")(code => Json.toJson(watermassDao.get(code)))

  def getStations(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Lists the stations whose codemasseeau equals the code, ordered by id, and gives an empty
    // array when there are none.
    Answer(message, WatermassInput.codeReads, "get watermass stations")(code => Json.toJson(db.withConnection(implicit c => Station.inWatermass(code))))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Update reads its body with watermassUpdateRead, while create reads it with the full format.
    Answer(message, Watermass.watermassUpdateRead, "update watermass")(watermass => Json.toJson(watermassDao.update(watermass)))

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Watermass.format, "create watermass")(watermass => Json.toJson(watermassDao.insert(watermass)))

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The whole Watermass body must validate, even though only its code is passed to the DAO.
    Answer(message, Watermass.format, "delete watermass")(watermass => Json.toJson(watermassDao.delete(watermass.code)))

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Counts what still refers to the code, so the count can be shown before a delete or a
    // replace.
    Answer(message, Watermass.codeRead, "count delete watermass")(code => Json.toJson(watermassDao.countDelete(code)))

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Takes no body, and answers with what the DAO's purge returns.
    Json.toJson(watermassDao.purge()).toString()

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The body needs both the code and the replacement code, and the DAO's result is returned as
    // JSON.
    Answer(message, Watermass.replaceCodeRead, "replace watermass") { case (code, replaceCode) => Json.toJson(watermassDao.replace(code, replaceCode)) }
}
