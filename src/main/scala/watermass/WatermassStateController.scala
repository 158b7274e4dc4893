/*
 * Manages the states of watermasses through WatermassDao. Each handler validates its body through
 * Answer and returns the DAO result as JSON text, or a 400 text when the body does not read.
 */
package watermass

import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watermass.model.WatermassState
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
    // Reads the watermass code with the shared code reader, and lists that watermass's states.
    Answer(message, CommonReadUtil.codeReads, "get watermass states")(code => Json.toJson(watermassDao.getStates(code)))

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Create and update read the same WatermassState format, so both need the same fields.
    Answer(message, WatermassState.format, "create watermass state")(state => Json.toJson(watermassDao.insertState(state)))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, WatermassState.format, "update watermass state")(state => Json.toJson(watermassDao.updateState(state)))

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // A state is picked by its watermass code and its state type, and both keys are required, for
    // example {"code":"W1","stateType":"T"}.
    Answer(message, deleteReads, "delete watermass state") { case (code, stateType) => Json.toJson(watermassDao.deleteState(code, stateType)) }
}
