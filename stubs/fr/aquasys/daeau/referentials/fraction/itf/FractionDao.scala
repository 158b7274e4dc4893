// Stand-in for the maker's data-access library: the fractions in analyses_fractions.
package fr.aquasys.daeau.referentials.fraction.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.fraction.model.Fraction
import java.sql.Connection
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormFractionDao])
trait FractionDao extends ReferentialCodeDao[Fraction]

class AnormFractionDao @Inject()(db: Database) extends AnormReferentialCodeDao[Fraction](db, "analyses_fractions", Fraction.parser,
  Seq(("prelevements", "codefractionprincipal", "varchar"), ("chroniques_analyses", "codefraction", "varchar"))) with FractionDao {

  def insertWithConnection(f: Fraction)(implicit c: Connection): Int =
    SQL"""insert into analyses_fractions(code, nom, statut, datecreation, datemodification, auteur, commentaires, nominternational,
      nature, codesupport, actif, jobexecutionid) values (${f.code}, ${f.name}, ${f.status}, ${f.creationDate.map(_.toDate)},
      ${f.updateDate.map(_.toDate)}, ${f.author}, ${f.comment}, ${f.internationalName}, ${f.nature}, ${f.supportCode}, ${f.actif},
      ${f.jobExecutionId})""".executeUpdate()

  def updateWithConnection(f: Fraction)(implicit c: Connection): Int =
    SQL"""update analyses_fractions set nom = ${f.name}, statut = ${f.status}, datecreation = ${f.creationDate.map(_.toDate)},
      datemodification = ${f.updateDate.map(_.toDate)}, auteur = ${f.author}, commentaires = ${f.comment}, nominternational =
      ${f.internationalName}, nature = ${f.nature}, codesupport = ${f.supportCode}, actif = ${f.actif}, jobexecutionid =
      ${f.jobExecutionId} where code = ${f.code}""".executeUpdate()
}
