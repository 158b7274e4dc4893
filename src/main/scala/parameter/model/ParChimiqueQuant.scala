/*
 * Holds an optional list of unit references, with JSON formats for one record or a sequence of
 * records.
 */
package parameter.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Format, Reads}

case class ParChimiqueQuant(
  UniteReference: Option[Seq[UnitCallInput]] = None
)

object ParChimiqueQuant {
  implicit val writes: Format[ParChimiqueQuant] = Jsonx.formatCaseClass[ParChimiqueQuant]
  /**
   * Reads a JSON array by applying the single-record format to each element.
   */
  implicit val reads: Reads[Seq[ParChimiqueQuant]] = Reads.seq(writes)
}
