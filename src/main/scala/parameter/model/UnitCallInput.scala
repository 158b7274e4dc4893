/*
 * Holds a unit reference record exchanged as JSON, where only the code is required and the other
 * attributes are optional, and supplies its play-json Format.
 */
package parameter.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The parameter names serve as the JSON keys, so renaming one changes the wire format.
 */
case class UnitCallInput(CdUniteReference: String,
                         LbUniteReference: Option[String] = None,
                         SymUniteReference: Option[String] = None,
                         StUniteReference: Option[String] = None,
                         DateCreUniteReference: Option[String] = None,
                         DateMajUniteReference: Option[String] = None,
                         DsUniteReference: Option[String] = None,
                         AuteurUniteReference: Option[String] = None,
                         RefUniteReference: Option[String] = None,
                         NomIntUniteReference: Option[String] = None)

object UnitCallInput {
  /**
   * Being implicit, this Format is found by any play-json read or write of UnitCallInput.
   */
  implicit val format: Format[UnitCallInput] = Jsonx.formatCaseClass[UnitCallInput]
}
