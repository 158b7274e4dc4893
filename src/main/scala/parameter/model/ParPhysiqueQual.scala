package parameter.model

import play.api.libs.json.{JsValue, Json, OFormat}

/**
 * The qualitative part of a physical parameter: its possible values, kept as they are read.
 */
case class ParPhysiqueQual(ValeursPossiblesParametre: Option[JsValue] = None)

object ParPhysiqueQual {
  implicit val format: OFormat[ParPhysiqueQual] = Json.format[ParPhysiqueQual]
}
