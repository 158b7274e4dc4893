package watermass

import fr.aquasys.daeau.referentials.watermass.domain.WatermassInput
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watermass.model.Watermass
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import play.api.db.Database
import play.api.libs.json._
import watershed.model.Station

import javax.inject.{Inject, Singleton}

@Singleton
class WatermassController @Inject()(watermassDao: WatermassDao, db: Database) {

  def getAllWatermass(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(watermassDao.getAll()).toString()

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(watermassDao.count()).toString()

  def getWatermass(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(WatermassInput.codeReads) fold (
      valid = code => Json.toJson(watermassDao.get(code)).toString(),
      invalid = error => jsonError("Bad json input : get watermass : " + error.toString, 400))

  def getStations(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(WatermassInput.codeReads) fold (
      valid = code => Json.toJson(db.withConnection(implicit c => Station.inWatermass(code))).toString(),
      invalid = error => jsonError("Bad json input : get watermass stations : " + error.toString, 400))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Watermass.watermassUpdateRead) fold (
      valid = watermass => Json.toJson(watermassDao.update(watermass)).toString(),
      invalid = error => jsonError("Bad json input : update watermass : " + error.toString, 400))

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Watermass] fold (
      valid = watermass => Json.toJson(watermassDao.insert(watermass)).toString(),
      invalid = error => jsonError("Bad json input : create watermass : " + error.toString, 400))

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Watermass] fold (
      valid = watermass => Json.toJson(watermassDao.delete(watermass.code)).toString(),
      invalid = error => jsonError("Bad json input : delete watermass : " + error.toString, 400))

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Watermass.codeRead) fold (
      valid = code => Json.toJson(watermassDao.countDelete(code)).toString(),
      invalid = error => jsonError("Bad json input : count delete watermass : " + error.toString, 400))

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(watermassDao.purge()).toString()

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Watermass.replaceCodeRead) fold (
      valid = { case (code, replaceCode) => Json.toJson(watermassDao.replace(code, replaceCode)).toString() },
      invalid = error => jsonError("Bad json input : replace watermass : " + error.toString, 400))
}
