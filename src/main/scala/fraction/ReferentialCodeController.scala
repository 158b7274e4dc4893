/*
 * Implements the routes once for any referential whose rows are keyed by a string code; a subclass
 * supplies only the DAO, a display name and the two code readers. Routes with input pass the
 * message through Answer with a label made of the action word and name, for example "get fraction"
 * when name is "fraction". The implicit format reads a row from the message for create and update,
 * and its writing side serialises the rows the DAO returns. Nothing is stored between calls.
 */
package fraction

import fr.aquasys.daeau.referentials.fraction.itf.ReferentialCodeDao
import play.api.libs.json._
import watermass.Answer

/**
 * The routes of a referential stored by code (fractions, methods, supports, units): each answers JSON text, rows and lists as JSON,
 * counts and writes as a JSON number.
 */
abstract class ReferentialCodeController[T](dao: ReferentialCodeDao[T], name: String, codeRead: Reads[String],
                                            replaceCodeRead: Reads[(String, String)])(implicit format: Format[T]) {
  /**
   * getAll, getCount and purge ignore the message entirely.
   */
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = Json.toJson(dao.getAll).toString()

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String = Json.toJson(dao.getCount()).toString()

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, codeRead, "get " + name)(code => Json.toJson(dao.get(code)))

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, format, "create " + name)(row => Json.toJson(dao.insert(row)))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, format, "update " + name)(row => Json.toJson(dao.update(row)))

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // getCountDelete and delete accept the same message shape, a code read with codeRead.
    Answer(message, codeRead, "count delete " + name)(code => Json.toJson(dao.countDelete(code)))

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, codeRead, "delete " + name)(code => Json.toJson(dao.delete(code)))

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String = Json.toJson(dao.purge()).toString()

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The pair from replaceCodeRead is passed in order: its first code becomes replace's first
    // argument and its second code the second.
    Answer(message, replaceCodeRead, "replace " + name)(codes => Json.toJson(dao.replace(codes._1, codes._2)))
}
