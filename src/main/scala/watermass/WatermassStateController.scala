package watermass

import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watermass.model.WatermassState
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

import javax.inject.{Inject, Singleton}

@Singleton
class WatermassStateController @Inject()(watermassDao: WatermassDao) {

  /**
   * A state to delete: its watermass code and its state type.
   */
  val deleteReads: Reads[(String, String)] = ((__ \ "code").read[String] and (__ \ "stateType").read[String]).tupled

  def getStates(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(CommonReadUtil.codeReads) fold (
      valid = code => Json.toJson(watermassDao.getStates(code)).toString(),
      invalid = error => jsonError("Bad json input : get watermass states : " + error.toString, 400))

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(WatermassState.format) fold (
      valid = state => Json.toJson(watermassDao.insertState(state)).toString(),
      invalid = error => jsonError("Bad json input : create watermass state : " + error.toString, 400))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(WatermassState.format) fold (
      valid = state => Json.toJson(watermassDao.updateState(state)).toString(),
      invalid = error => jsonError("Bad json input : update watermass state : " + error.toString, 400))

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(deleteReads) fold (
      valid = { case (code, stateType) => Json.toJson(watermassDao.deleteState(code, stateType)).toString() },
      invalid = error => jsonError("Bad json input : delete watermass state : " + error.toString, 400))
}
