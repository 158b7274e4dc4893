// Stand-in for the maker's data-access library: the supports in analyses_supports and their uses by operation points.
package fr.aquasys.daeau.referentials.support.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.support.domain.Support
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSupportDao])
trait SupportDao {
  def getAll: Seq[Support]
  def getCount: Int
  def get(code: String): Option[Support]
  def insert(support: Support): Int
  def update(support: Support): Int
  def delete(code: String): Int
  def getCountDelete(code: String): Int
  def purge: Int
  def replace(code: String, replaceCode: String): Int
}

class AnormSupportDao @Inject()(db: Database) extends SupportDao {
  def getAll: Seq[Support] = db.withConnection { implicit c => SQL"select * from analyses_supports order by code".as(Support.parser.*) }

  def getCount: Int = db.withConnection { implicit c => SQL"select count(*) from analyses_supports".as(SqlParser.scalar[Int].single) }

  def get(code: String): Option[Support] = db.withConnection { implicit c =>
    SQL"select * from analyses_supports where code = $code".as(Support.parser.singleOpt)
  }

  def insert(s: Support): Int = db.withConnection { implicit c =>
    SQL"""insert into analyses_supports(code, nom, statut, datecreation, datemodification, auteur, commentaires, nominternational, actif, jobexecutionid)
      values (${s.code}, ${s.name}, ${s.status}, ${s.creationDate.map(_.toDate)}, ${s.updateDate.map(_.toDate)}, ${s.author}, ${s.comment},
      ${s.internationalName}, ${s.actif}, ${s.jobExecutionId})""".executeUpdate()
  }

  def update(s: Support): Int = db.withConnection { implicit c =>
    SQL"""update analyses_supports set nom = ${s.name}, statut = ${s.status}, datecreation = ${s.creationDate.map(_.toDate)},
      datemodification = ${s.updateDate.map(_.toDate)}, auteur = ${s.author}, commentaires = ${s.comment},
      nominternational = ${s.internationalName}, actif = ${s.actif}, jobexecutionid = ${s.jobExecutionId} where code = ${s.code}""".executeUpdate()
  }

  def delete(code: String): Int = db.withConnection { implicit c => SQL"delete from analyses_supports where code = $code".executeUpdate() }

  def getCountDelete(code: String): Int = db.withConnection { implicit c =>
    SQL"select count(*) from qualitometres_points_operations where supportbiologique::varchar = $code".as(SqlParser.scalar[Int].single)
  }

  def purge: Int = db.withConnection { implicit c =>
    SQL"""delete from analyses_supports where code not in
      (select supportbiologique::varchar from qualitometres_points_operations where supportbiologique is not null)""".executeUpdate()
  }

  def replace(code: String, replaceCode: String): Int = db.withConnection { implicit c =>
    SQL"update qualitometres_points_operations set supportbiologique = $replaceCode::integer where supportbiologique::varchar = $code".executeUpdate()
  }
}
