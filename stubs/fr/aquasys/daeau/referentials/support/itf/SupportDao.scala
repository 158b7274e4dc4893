// Stand-in for the maker's data-access library: the supports in analyses_supports and their uses by operation points.
package fr.aquasys.daeau.referentials.support.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.fraction.itf.{AnormReferentialCodeDao, ReferentialCodeDao}
import fr.aquasys.daeau.referentials.support.domain.Support
import java.sql.Connection
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSupportDao])
trait SupportDao extends ReferentialCodeDao[Support]

class AnormSupportDao @Inject()(db: Database) extends AnormReferentialCodeDao[Support](db, "analyses_supports", Support.parser,
  Seq(("qualitometres_points_operations", "supportbiologique", "integer"))) with SupportDao {

  def insertWithConnection(s: Support)(implicit c: Connection): Int =
    SQL"""insert into analyses_supports(code, nom, statut, datecreation, datemodification, auteur, commentaires, nominternational, actif, jobexecutionid)
      values (${s.code}, ${s.name}, ${s.status}, ${s.creationDate.map(_.toDate)}, ${s.updateDate.map(_.toDate)}, ${s.author}, ${s.comment},
      ${s.internationalName}, ${s.actif}, ${s.jobExecutionId})""".executeUpdate()

  def updateWithConnection(s: Support)(implicit c: Connection): Int =
    SQL"""update analyses_supports set nom = ${s.name}, statut = ${s.status}, datecreation = ${s.creationDate.map(_.toDate)},
      datemodification = ${s.updateDate.map(_.toDate)}, auteur = ${s.author}, commentaires = ${s.comment},
      nominternational = ${s.internationalName}, actif = ${s.actif}, jobexecutionid = ${s.jobExecutionId} where code = ${s.code}""".executeUpdate()
}
