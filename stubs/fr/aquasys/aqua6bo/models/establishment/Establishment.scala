// Stand-in for the maker's establishment look-up models: an establishment and its main address.
package fr.aquasys.aqua6bo.models.establishment

import play.api.libs.json.{Json, OFormat}

case class EstablishmentAddress(cityCode: Option[String] = None, postalCode: Option[String] = None, laneNumber: Option[String] = None,
                                laneType: Option[String] = None, laneLabel: Option[String] = None, cityName: Option[String] = None)

object EstablishmentAddress {
  implicit val format: OFormat[EstablishmentAddress] = Json.format[EstablishmentAddress]
}

case class Establishment(siret: Option[String], mainAddress: EstablishmentAddress)

object Establishment {
  implicit val format: OFormat[Establishment] = Json.format[Establishment]
}
