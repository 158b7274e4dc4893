// Stand-in for the maker's data-access library: the units in analyses_unites.
package fr.aquasys.daeau.referentials.unit.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import java.sql.Connection
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormUnitDao])
trait UnitDao {
  def getCount: Int
  def getUnitWC(code: String, c: Connection): Option[String]
}

class AnormUnitDao @Inject()(db: Database) extends UnitDao {
  def getCount: Int = db.withConnection { implicit c => SQL"select count(*) from analyses_unites".as(scalar[Int].single) }

  def getUnitWC(code: String, c: Connection): Option[String] =
    SQL"select code from analyses_unites where code = $code".as(scalar[String].singleOpt)(c)
}
