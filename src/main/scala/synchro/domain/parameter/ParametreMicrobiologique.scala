/*
 * Holds optional lists of analysis-method and reference-unit inputs for a microbiological
 * parameter, and supplies JSON conversion for single values and arrays.
 */
package synchro.domain.parameter

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import parameter.model.MethodeCallInput
import play.api.libs.json._
import parameter.model.UnitCallInput

case class ParametreMicrobiologique(
  MethodeAnalyse : Option[Seq[MethodeCallInput]] = None,
  UniteReference : Option[Seq[UnitCallInput]] = None
)

object ParametreMicrobiologique {
  /**
   * Despite its name, this is a full Format, so it both reads and writes.
   */
  implicit val writes: Format[ParametreMicrobiologique] = Jsonx.formatCaseClass[ParametreMicrobiologique]
  /**
   * Reads JSON arrays element by element through the Format above.
   */
  implicit val reads: Reads[Seq[ParametreMicrobiologique]] = Reads.seq[ParametreMicrobiologique]
}
