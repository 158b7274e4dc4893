package fraction

import fr.aquasys.daeau.referentials.fraction.itf.ReferentialCodeDao
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import play.api.libs.json._

/**
 * The routes of a referential stored by code (fractions, methods, supports, units): each answers JSON text, rows and lists as JSON,
 * counts and writes as a JSON number.
 */
abstract class ReferentialCodeController[T](dao: ReferentialCodeDao[T], name: String, codeRead: Reads[String],
                                            replaceCodeRead: Reads[(String, String)])(implicit format: Format[T]) {
  private def answer[A](message: JsValue, reads: Reads[A], action: String)(result: A => JsValue): String =
    message.validate(reads) fold (
      valid = value => result(value).toString(),
      invalid = error => jsonError(s"Bad json input : $action $name : " + error.toString, 400)
    )

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = Json.toJson(dao.getAll).toString()

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String = Json.toJson(dao.getCount()).toString()

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, codeRead, "get")(code => Json.toJson(dao.get(code)))

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, format, "create")(row => Json.toJson(dao.insert(row)))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, format, "update")(row => Json.toJson(dao.update(row)))

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, codeRead, "count delete")(code => Json.toJson(dao.countDelete(code)))

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, codeRead, "delete")(code => Json.toJson(dao.delete(code)))

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String = Json.toJson(dao.purge()).toString()

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, replaceCodeRead, "replace")(codes => Json.toJson(dao.replace(codes._1, codes._2)))
}
