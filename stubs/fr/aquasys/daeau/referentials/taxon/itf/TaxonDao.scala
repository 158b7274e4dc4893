// Stand-in for the maker's data-access library: the taxons (table taxons) and the uses of their codes (qualitometres_listes).
package fr.aquasys.daeau.referentials.taxon.itf

import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import java.sql.Connection
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormTaxonDao])
trait TaxonDao {
  def getAll: Seq[Taxon]
  def get(code: String): Option[Taxon]
  def count: Long
  def insert(taxon: Taxon): Int
  def update(taxon: Taxon): Int
  def delete(code: String): Int
  def countUses(code: String): Long
  def replace(code: String, replaceCode: String): Int
  def insertWithConnection(taxon: Taxon, connection: Connection): Int
  def updateWithConnection(taxon: Taxon, connection: Connection): Int
}

class AnormTaxonDao @Inject()(db: Database) extends TaxonDao {
  private val fields = Taxon("").productElementNames.toList
  private val parameters = Macro.toParameters[Taxon]()

  def getAll: Seq[Taxon] = db.withConnection { implicit c => SQL"select * from taxons order by codetaxon".as(Taxon.parser.*) }

  def get(code: String): Option[Taxon] = db.withConnection { implicit c =>
    SQL"select * from taxons where codetaxon = $code".as(Taxon.parser.singleOpt)
  }

  def count: Long = db.withConnection { implicit c => SQL"select count(*) from taxons".as(SqlParser.scalar[Long].single) }

  def insert(taxon: Taxon): Int = db.withConnection(insertWithConnection(taxon, _))

  def update(taxon: Taxon): Int = db.withConnection(updateWithConnection(taxon, _))

  def delete(code: String): Int = db.withConnection { implicit c => SQL"delete from taxons where codetaxon = $code".executeUpdate() }

  def countUses(code: String): Long = db.withConnection { implicit c =>
    SQL"select count(*) from qualitometres_listes where codetaxon = $code".as(SqlParser.scalar[Long].single)
  }

  def replace(code: String, replaceCode: String): Int = db.withConnection { implicit c =>
    SQL"update qualitometres_listes set codetaxon = $replaceCode where codetaxon = $code".executeUpdate()
  }

  def insertWithConnection(taxon: Taxon, connection: Connection): Int =
    SQL(s"insert into taxons(${fields.map(Taxon.column).mkString(", ")}) values (${fields.map("{" + _ + "}").mkString(", ")})")
      .on(parameters(taxon): _*).executeUpdate()(connection)

  def updateWithConnection(taxon: Taxon, connection: Connection): Int =
    SQL(s"update taxons set ${fields.tail.map(f => Taxon.column(f) + " = {" + f + "}").mkString(", ")} where codetaxon = {code}")
      .on(parameters(taxon): _*).executeUpdate()(connection)
}
