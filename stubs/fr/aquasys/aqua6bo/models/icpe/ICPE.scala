// Stand-in for the maker's ICPE look-up models: a classified installation of a SIRET.
package fr.aquasys.aqua6bo.models.icpe

import play.api.libs.json.{Json, OFormat}

case class ICPE(code: Option[String], siret: Option[String], name: Option[String])

object ICPE {
  implicit val format: OFormat[ICPE] = Json.format[ICPE]
}
