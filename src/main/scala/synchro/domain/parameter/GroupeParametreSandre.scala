/*
 * Models a parameter group record and the father group it may point to, which is held by its code
 * only. Each class gets a Play JSON format.
 */
package synchro.domain.parameter

import play.api.libs.json.{Json, OFormat}

/**
 * A parameter group record of the referential service, with the code of its father group.
 */
case class GroupeParametreSandre(CdGroupeParametres: String, NomGroupeParametres: Option[String] = None,
                                 StGroupeParametres: Option[String] = None, AuteurGroupeParametres: Option[String] = None,
                                 DateCreGroupeParametres: Option[String] = None, DateMajGroupeParametres: Option[String] = None,
                                 LbCourtGroupeParametres: Option[String] = None, GroupeParametresPere: Option[GroupeParametresPere] = None)

/**
 * The father group is referenced by its code alone, and that code is required whenever the nested
 * object is present.
 */
case class GroupeParametresPere(CdGroupeParametres: String)

object GroupeParametresPere {
  implicit val format: OFormat[GroupeParametresPere] = Json.format[GroupeParametresPere]
}

object GroupeParametreSandre {
  /**
   * Only CdGroupeParametres is required, so {"CdGroupeParametres":"12"} reads with every other
   * field None. A nested GroupeParametresPere object is read through its own format.
   */
  implicit val format: OFormat[GroupeParametreSandre] = Json.using[Json.WithDefaultValues].format[GroupeParametreSandre]
}
