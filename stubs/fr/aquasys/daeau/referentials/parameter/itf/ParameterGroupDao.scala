// Stand-in for the maker's data-access library: the parameter groups in analyses_groupes and their parameter links.
package fr.aquasys.daeau.referentials.parameter.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.parameter.model.{ParameterGroup, ParameterGroupLink}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormParameterGroupDao])
trait ParameterGroupDao {
  def getAll: Seq[ParameterGroup]
  def getParameterGroup(id: Int): Option[ParameterGroup]
  def insertParameterGroup(group: ParameterGroup): Int
  def updateParameterGroup(group: ParameterGroup): Int
  def getAllLinks: Seq[ParameterGroupLink]
  def setLinks(id: Int, codes: Seq[String]): Int
  def deleteWithLinks(id: Int): Int
}

class AnormParameterGroupDao @Inject()(db: Database) extends ParameterGroupDao {
  def getAll: Seq[ParameterGroup] = db.withConnection { implicit c => SQL"select * from analyses_groupes order by id".as(ParameterGroup.parser.*) }

  def getParameterGroup(id: Int): Option[ParameterGroup] = db.withConnection { implicit c =>
    SQL"select * from analyses_groupes where id = $id".as(ParameterGroup.parser.singleOpt)
  }

  def insertParameterGroup(g: ParameterGroup): Int = db.withConnection { implicit c =>
    SQL"""insert into analyses_groupes(id, nom, statut, auteur, datecreation, datemaj, libellecourt, idpere) values (${g.id}, ${g.name},
          ${g.statut}, ${g.author}, ${g.dateCreation.map(_.toDate)}, ${g.dateUpdate.map(_.toDate)}, ${g.shortName}, ${g.idFather})""".executeUpdate()
  }

  def updateParameterGroup(g: ParameterGroup): Int = db.withConnection { implicit c =>
    SQL"""update analyses_groupes set nom = ${g.name}, statut = ${g.statut}, auteur = ${g.author}, datecreation = ${g.dateCreation.map(_.toDate)},
          datemaj = ${g.dateUpdate.map(_.toDate)}, libellecourt = ${g.shortName}, idpere = ${g.idFather} where id = ${g.id}""".executeUpdate()
  }

  def getAllLinks: Seq[ParameterGroupLink] = db.withConnection { implicit c =>
    SQL"select * from analyses_groupes_parametres order by idgroupe, codeparametre".as(ParameterGroupLink.parser.*)
  }

  def setLinks(id: Int, codes: Seq[String]): Int = db.withTransaction { implicit c =>
    SQL"delete from analyses_groupes_parametres where idgroupe = $id".executeUpdate()
    codes.map(code => SQL"insert into analyses_groupes_parametres(idgroupe, codeparametre) values ($id, $code)".executeUpdate()).sum
  }

  def deleteWithLinks(id: Int): Int = db.withTransaction { implicit c =>
    SQL"delete from analyses_groupes_parametres where idgroupe = $id".executeUpdate() +
      SQL"delete from analyses_groupes where id = $id".executeUpdate()
  }
}
