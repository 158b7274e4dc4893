/*
 * Optional lists of analysis methods and reference units for a microbiological parameter, with a
 * Jsonx-derived JSON format and a reader for arrays.
 */
package parameter.model
import play.api.libs.json.{Format, Reads}

case class MicrobiologiqueParametre(
									 MethodeAnalyse: Option[Seq[MethodeCallInput]] = None,
                                   UniteReference : Option[Seq[UnitCallInput]] = None
                                 )
object MicrobiologiqueParametre {
  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder
  implicit val writes: Format[MicrobiologiqueParametre] = Jsonx.formatCaseClass[MicrobiologiqueParametre]
  /**
   * Reuses the full Format above to read a JSON array into a sequence of parameters.
   */
  implicit val reads: Reads[Seq[MicrobiologiqueParametre]] = Reads.seq(writes)
}
