/*
 * Serves the network referential as message routes answering JSON text. Routes with input validate
 * the message themselves and fold the result. A valid value goes to NetworkDao and its result is
 * serialised. A failure answers jsonError with status 400 and the text "Bad json input : <action>
 * network : " followed by the validation errors. The routes without input ignore the message.
 */
package network

import fr.aquasys.daeau.referentials.network.dao.NetworkDao
import fr.aquasys.daeau.referentials.network.model.Network
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import play.api.libs.json._

import javax.inject.{Inject, Singleton}

@Singleton
class NetworkController @Inject()(implicit networkDao: NetworkDao) {
  /**
   * getNetworks, getCount, getMaxCode and purge read no field of the message.
   */
  def getNetworks(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(networkDao.getAll).toString()

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(networkDao.getCount).toString()

  def getMaxCode(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(networkDao.getMaxCode).toString()

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(networkDao.purge).toString()

  def getNetwork(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Network.codeRead) fold (valid = code => Json.toJson(networkDao.get(code)).toString(),
      invalid = error => jsonError("Bad json input : get network : " + error.toString, 400))

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Network.codeRead) fold (valid = code => Json.toJson(networkDao.getCountDelete(code)).toString(),
      invalid = error => jsonError("Bad json input : count delete network : " + error.toString, 400))

  /**
   * create and update pass the route's user argument along with the network; create maps to the
   * DAO's insert.
   */
  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Network] fold (valid = network => Json.toJson(networkDao.insert(network, user)).toString(),
      invalid = error => jsonError("Bad json input : create network : " + error.toString, 400))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Network] fold (valid = network => Json.toJson(networkDao.update(network, user)).toString(),
      invalid = error => jsonError("Bad json input : update network : " + error.toString, 400))

  /**
   * The message must validate as a whole network, but only its code reaches the DAO.
   */
  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Network] fold (valid = network => Json.toJson(networkDao.delete(network.code)).toString(),
      invalid = error => jsonError("Bad json input : delete network : " + error.toString, 400))

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The valid branch is a pattern-matching function, so the read pair is unpacked as (code,
    // replaceCode) and passed to replace in that order.
    message.validate(Network.replaceCodeRead) fold (valid = { case (code, replaceCode) => Json.toJson(networkDao.replace(code, replaceCode)).toString() },
      invalid = error => jsonError("Bad json input : replace network : " + error.toString, 400))
}
