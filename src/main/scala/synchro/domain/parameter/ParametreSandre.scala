/*
 * Models a parameter record of the referential service with up to four optional family blocks, and
 * gives the record and two of its family wrappers JSON formats built by the Jsonx macros.
 */
package synchro.domain.parameter

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import parameter.model.{ParChimiqueQuant, ParEnvQuant}
import play.api.libs.json.Format

/**
 * A parameter record of the referential service (or of a Sandre file), with its four families.
 */
case class ParametreSandre(CdParametre: String, NomParametre: Option[String] = None, StParametre: Option[String] = None,
                           DateCreationParametre: Option[String] = None, DateMajParametre: Option[String] = None,
                           AuteurParametre: Option[String] = None, LbCourtParametre: Option[String] = None,
                           LbLongParametre: Option[String] = None, DfParametre: Option[String] = None,
                           ParametreCalcule: Option[String] = None,
                           ParametreChimique: Option[ParametreChimique] = None,
                           ParametreMicrobiologique: Option[ParametreMicrobiologique] = None,
                           ParametrePhysique: Option[ParametrePhysique] = None,
                           ParametreEnvironnemental: Option[ParametreEnvironnemental] = None)

object ParametreSandre {
  /**
   * Keys missing from the JSON take the constructor defaults, so only CdParametre is required. For
   * example, {"CdParametre":"1340"} reads with every other field None.
   */
  implicit val writes: Format[ParametreSandre] = Jsonx.formatCaseClassUseDefaults[ParametreSandre]
}

/**
 * Wraps the quantitative chemical detail, and None is taken when that key is absent.
 */
case class ParametreChimique(ParChimiqueQuant: Option[ParChimiqueQuant] = None)

object ParametreChimique {
  /**
   * The body is read and written under the single key ParChimiqueQuant.
   */
  implicit val writes: Format[ParametreChimique] = Jsonx.formatCaseClassUseDefaults[ParametreChimique]
}

/**
 * Wraps the quantitative environmental detail, and None is taken when that key is absent.
 */
case class ParametreEnvironnemental(ParEnvQuant: Option[ParEnvQuant] = None)

object ParametreEnvironnemental {
  implicit val writes: Format[ParametreEnvironnemental] = Jsonx.formatCaseClassUseDefaults[ParametreEnvironnemental]
}
