// Stand-in for the maker's data-access library: the Sandre code lists in codes_sandre.
package fr.aquasys.daeau.referentials.sandreCode.dao

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database
import play.api.libs.json.{Json, OFormat}

case class SandreCode(field: String, code: Int, name: String)

object SandreCode {
  implicit val format: OFormat[SandreCode] = Json.format[SandreCode]
}

@ImplementedBy(classOf[AnormSandreCodeDao])
trait SandreCodeDao {
  def getSandreList(field: String): Seq[SandreCode]
}

class AnormSandreCodeDao @Inject()(db: Database) extends SandreCodeDao {
  def getSandreList(field: String): Seq[SandreCode] = db.withConnection { implicit c =>
    SQL"select champ, code, libelle from codes_sandre where champ = $field order by code"
      .as((str("champ") ~ int("code") ~ str("libelle")).map { case field ~ code ~ name => SandreCode(field, code, name) }.*)
  }
}
