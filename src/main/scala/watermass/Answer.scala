package watermass

import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import play.api.libs.json.{JsValue, Reads}

object Answer {
  /**
   * The shape of every handler that reads its body: the result as JSON text, or a 400 naming the action.
   */
  def apply[T](message: JsValue, reads: Reads[T], action: String)(result: T => JsValue): String =
    message.validate(reads) fold (
      valid = value => result(value).toString(),
      invalid = error => jsonError("Bad json input : " + action + " : " + error.toString, 400))
}
