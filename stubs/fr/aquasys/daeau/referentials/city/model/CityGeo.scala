// Stand-in for the maker's data-access library: one city of the referential service, with its department.
package fr.aquasys.daeau.referentials.city.model

import play.api.libs.json.{Json, OFormat}

case class CityGeo(code: String, name: Option[String] = None, departmentCode: String, x: Option[Double] = None,
                   y: Option[Double] = None, projection: Option[Int] = None, population: Option[Int] = None)

object CityGeo {
  implicit val format: OFormat[CityGeo] = Json.format[CityGeo]
}
