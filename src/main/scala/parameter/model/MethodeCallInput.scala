/*
 * Defines a method-call input record whose only required field is CdMethode, and a reader that
 * turns a JSON array or a single object into a sequence of records.
 */
package parameter.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

import scala.util.Try

case class MethodeCallInput(
    CdMethode: String,
    NomMethode: Option[String] = None,
    StMethode: Option[String] = None,
    DateCreationMethode: Option[String] = None,
    DateMajMethode: Option[String] = None,
    AuteurMethode: Option[String] = None,
    LbLongMethode: Option[String] = None,
    TypeMethode: Option[String] = None
)

object MethodeCallInput {
  implicit val format: Format[MethodeCallInput] = Jsonx.formatCaseClass[MethodeCallInput]

  // Accepts either a JSON array of objects or a single object
  implicit val read: Reads[Seq[MethodeCallInput]] = new Reads[Seq[MethodeCallInput]] {
    def reads(json: JsValue): JsResult[Seq[MethodeCallInput]] =
      // as[JsArray] throws on any non-array value, and Try turns that into None, so objects fall
      // through to the single-record branch.
      Try(json.as[JsArray]).toOption match {
        case Some(array) =>
          val jsonValues =
            array.value.map(jsValue => jsValue.validate[MethodeCallInput](format).asOpt)
          // One invalid element fails the whole array with an empty error list, while an empty
          // array yields an empty Seq.
          if (jsonValues.forall(_.isDefined))
            JsSuccess(jsonValues.flatten[MethodeCallInput].toSeq)
          else
            JsError(Seq())
        case None =>
          json.validate[MethodeCallInput](format).asOpt match {
            case Some(result) => JsSuccess(Seq(result))
            // A non-array that does not parse yields an empty Seq rather than an error.
            case None => JsSuccess(Seq())
          }
      }
  }
}
