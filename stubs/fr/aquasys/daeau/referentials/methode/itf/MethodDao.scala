// Stand-in for the maker's data-access library: the methods in methodes.
package fr.aquasys.daeau.referentials.methode.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.fraction.itf.{AnormReferentialCodeDao, ReferentialCodeDao}
import fr.aquasys.daeau.referentials.methode.model.Method
import java.sql.Connection
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormMethodDao])
trait MethodDao extends ReferentialCodeDao[Method] {
  def insertWithConnection(method: Method)(implicit c: Connection): Int
  def updateWithConnection(method: Method)(implicit c: Connection): Int
}

class AnormMethodDao @Inject()(db: Database) extends AnormReferentialCodeDao[Method](db, "methodes", Method.parser,
  Seq(("qualitometres_points_operations", "protocolebiologique", "integer"), ("chroniques_analyses", "codemethode", "varchar"),
    ("qualitometres_points_operations_env", "methode", "integer"))) with MethodDao {

  def insertWithConnection(m: Method)(implicit c: Connection): Int =
    SQL"""insert into methodes(code, nom, statut, datecreation, datemaj, auteur, commentaire, actif) values (${m.code}, ${m.name},
      ${m.status}, ${m.creationDate.map(_.toDate)}, ${m.updateDate.map(_.toDate)}, ${m.author}, ${m.comment}, ${m.active})""".executeUpdate()

  def updateWithConnection(m: Method)(implicit c: Connection): Int =
    SQL"""update methodes set nom = ${m.name}, statut = ${m.status}, datecreation = ${m.creationDate.map(_.toDate)},
      datemaj = ${m.updateDate.map(_.toDate)}, auteur = ${m.author}, commentaire = ${m.comment}, actif = ${m.active}
      where code = ${m.code}""".executeUpdate()
}
