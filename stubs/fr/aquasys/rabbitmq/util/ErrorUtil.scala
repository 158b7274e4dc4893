// Stand-in for the maker's messaging library: the JSON text a route answers on error.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  def jsonError(message: String, code: Int, level: String = "ERROR"): String =
    Json.obj("message" -> message, "code" -> code, "level" -> level).toString()
}
