package support

import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.daeau.referentials.support.domain.Support
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import play.api.libs.json._

import javax.inject.{Inject, Singleton}

@Singleton
class SupportController @Inject()(implicit supportDao: SupportDao) {
  def getSupports(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(supportDao.getAll).toString()

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(supportDao.getCount).toString()

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(supportDao.purge).toString()

  def getSupport(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Support.codeRead) fold (valid = code => Json.toJson(supportDao.get(code)).toString(),
      invalid = error => jsonError("Bad json input : get support : " + error.toString, 400))

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Support.codeRead) fold (valid = code => Json.toJson(supportDao.getCountDelete(code)).toString(),
      invalid = error => jsonError("Bad json input : count delete support : " + error.toString, 400))

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Support] fold (valid = support => Json.toJson(supportDao.insert(support)).toString(),
      invalid = error => jsonError("Bad json input : create support : " + error.toString, 400))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Support] fold (valid = support => Json.toJson(supportDao.update(support)).toString(),
      invalid = error => jsonError("Bad json input : update support : " + error.toString, 400))

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Support] fold (valid = support => Json.toJson(supportDao.delete(support.code)).toString(),
      invalid = error => jsonError("Bad json input : delete support : " + error.toString, 400))

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Support.replaceCodeRead) fold (valid = { case (code, replaceCode) => Json.toJson(supportDao.replace(code, replaceCode)).toString() },
      invalid = error => jsonError("Bad json input : replace support : " + error.toString, 400))
}
