package synchro.domain

import anorm.SqlParser._
import anorm.~

/**
 * A commune's town-hall contacts and basin agency, as the city sync job reads and writes them.
 */
case class CityInfos(code: Option[String], countryCode: Option[String] = None, phone: Option[String] = None,
                     email: Option[String] = None, agency: Option[Int] = None)

object CityInfos {
  val parser = get[Option[String]]("codecommune") ~ get[Option[String]]("codepays") ~ get[Option[String]]("telephone") ~
    get[Option[String]]("email") ~ get[Option[Int]]("agencebassin") map {
    case code ~ countryCode ~ phone ~ email ~ agency => CityInfos(code, countryCode, phone, email, agency)
  }
}
