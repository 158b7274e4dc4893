/*
 * Defines a case class with one optional field, its JSON format, and a reader for JSON arrays of
 * it.
 */
package parameter.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

case class ParEnvQuant(UniteReference: Option[UnitCallInput] = None)

object ParEnvQuant {
  implicit val writes: Format[ParEnvQuant] = Jsonx.formatCaseClass[ParEnvQuant]
  /**
   * Reuses the format above for each element; if any element fails, the whole array fails.
   */
  implicit val reads: Reads[Seq[ParEnvQuant]] = Reads.seq(writes)
}
