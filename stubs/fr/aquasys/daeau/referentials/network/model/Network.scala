// Stand-in for the maker's data-access library: one network (row of reseaux).
package fr.aquasys.daeau.referentials.network.model

import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Json, OFormat, Reads, __}

case class Network(code: Int, sandreCode: Option[String] = None, name: Option[String] = None, mnemonic: Option[String] = None,
                   finality: Option[String] = None, comment: Option[String] = None, contributorCode: Option[Int] = None,
                   updateLogin: Option[String] = None, updateDate: Option[DateTime] = None)

object Network {
  implicit val format: OFormat[Network] = Json.using[Json.WithDefaultValues].format[Network]

  val codeRead: Reads[Int] = (__ \ "code").read[Int]
  val replaceCodeRead: Reads[(Int, Int)] = ((__ \ "code").read[Int] and (__ \ "replaceCode").read[Int]).tupled

  val parser = get[Int]("code") ~ get[Option[String]]("codesandre") ~ get[Option[String]]("libelle") ~
    get[Option[String]]("mnemonique") ~ get[Option[String]]("finalite") ~ get[Option[String]]("commentaire") ~
    get[Option[Int]]("codegestionnaire") ~ get[Option[String]]("loginmaj") ~ get[Option[DateTime]]("datemaj") map {
    case code ~ sandreCode ~ name ~ mnemonic ~ finality ~ comment ~ contributorCode ~ updateLogin ~ updateDate =>
      Network(code, sandreCode, name, mnemonic, finality, comment, contributorCode, updateLogin, updateDate)
  }
}
