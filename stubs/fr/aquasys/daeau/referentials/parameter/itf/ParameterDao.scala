// Stand-in for the maker's data-access library: the parameters in analyses_parametres.
package fr.aquasys.daeau.referentials.parameter.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.parameter.domain.Parameter
import javax.inject.Inject
import play.api.db.Database

import java.sql.Connection

@ImplementedBy(classOf[AnormParameterDao])
trait ParameterDao {
  def getAll: Seq[Parameter]
  def get(code: String): Option[Parameter]
  def getWC(code: String)(implicit c: Connection): Option[Parameter]
  def getCount: Int
  def insert(parameter: Parameter): Int
  def update(parameter: Parameter): Int
  def delete(code: String): Int
}

class AnormParameterDao @Inject()(db: Database) extends ParameterDao {
  def getAll: Seq[Parameter] = db.withConnection { implicit c => SQL"select * from analyses_parametres order by code".as(Parameter.parser.*) }

  def get(code: String): Option[Parameter] = db.withConnection { implicit c => getWC(code) }

  def getWC(code: String)(implicit c: Connection): Option[Parameter] =
    SQL"select * from analyses_parametres where code = $code".as(Parameter.parser.singleOpt)

  def getCount: Int = db.withConnection { implicit c => SQL"select count(*) from analyses_parametres".as(scalar[Int].single) }

  def insert(p: Parameter): Int = db.withTransaction { implicit c =>
    SQL"insert into analyses_parametres(code) values (${p.code})".executeUpdate()
    updateWC(p)
  }

  def update(p: Parameter): Int = db.withConnection { implicit c => updateWC(p) }

  private def updateWC(p: Parameter)(implicit c: Connection): Int =
    SQL"""update analyses_parametres set nom = ${p.name}, statut = ${p.status}, datecreation = ${p.creationDate.map(_.toDate)},
          datemodification = ${p.updateDate.map(_.toDate)}, auteur = ${p.author}, libellecourt = ${p.shortLabel}, libellelong = ${p.longLabel},
          definition = ${p.definition}, calcule = ${p.calculate}, typeparam = ${p.typeParam}, actif = ${p.active},
          unitereference1 = ${p.unitReference1}, unitereference2 = ${p.unitReference2}, unitereference3 = ${p.unitReference3},
          unitereference4 = ${p.unitReference4}, unitereference5 = ${p.unitReference5}, unitereference6 = ${p.unitReference6}
          where code = ${p.code}""".executeUpdate()

  def delete(code: String): Int = db.withConnection { implicit c => SQL"delete from analyses_parametres where code = $code".executeUpdate() }
}
