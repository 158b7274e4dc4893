/*
 * Holds five optional fields, three method-call lists plus quantitative and qualitative details,
 * with a JSON format for single records and for arrays of them.
 */
package synchro.domain.parameter

import parameter.model.{ MethodeCallInput, ParChimiqueQuant, ParPhysiqueQual }
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.{ Format, Reads }

case class ParametrePhysique(
  MethodeCons: Option[Seq[MethodeCallInput]] = None,
  MethodePrlvt: Option[Seq[MethodeCallInput]] = None,
  MethodeAnalyse: Option[Seq[MethodeCallInput]] = None,
  ParPhysiqueQuant: Option[ParChimiqueQuant] = None,
  ParPhysiqueQual: Option[ParPhysiqueQual] = None
)

object ParametrePhysique {
  /**
   * Despite its name, this format both reads and writes one record.
   */
  implicit val writes: Format[ParametrePhysique] = Jsonx.formatCaseClass[ParametrePhysique]
  /**
   * Decodes a JSON array element by element with that format.
   */
  implicit val reads: Reads[Seq[ParametrePhysique]] = Reads.seq(writes)
}
