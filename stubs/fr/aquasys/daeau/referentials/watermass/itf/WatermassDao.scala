// Stand-in for the maker's data-access library: watermasses and their states in masses_eaux and masses_eaux_etats;
// the stations table holds the watermass codes in use.
package fr.aquasys.daeau.referentials.watermass.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.watermass.model.{Watermass, WatermassState}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormWatermassDao])
trait WatermassDao {
  def getAll(): Seq[Watermass]
  def get(code: String): Option[Watermass]
  def count(): Long
  def insert(watermass: Watermass): Int
  def update(watermass: Watermass): Int
  def delete(code: String): Int
  def countDelete(code: String): Long
  def purge(): Int
  def replace(code: String, replaceCode: String): Int
  def getStates(code: String): Seq[WatermassState]
  def insertState(state: WatermassState): Int
  def updateState(state: WatermassState): Int
  def deleteState(code: String, stateType: String): Int
}

class AnormWatermassDao @Inject()(db: Database) extends WatermassDao {
  def getAll(): Seq[Watermass] = db.withConnection { implicit c =>
    SQL"select * from masses_eaux order by code_me".as(Watermass.parser.*)
  }

  def get(code: String): Option[Watermass] = db.withConnection { implicit c =>
    SQL"select * from masses_eaux where code_me = $code".as(Watermass.parser.singleOpt)
  }

  def count(): Long = db.withConnection { implicit c => SQL"select count(*) from masses_eaux".as(scalar[Long].single) }

  def insert(wm: Watermass): Int = db.withConnection { implicit c =>
    SQL"""insert into masses_eaux(code_me, code_europeen, libelle, date_insertion)
          values (${wm.code}, ${wm.europeanCode}, ${wm.label}, ${wm.creationDate.map(_.toDate)})""".executeUpdate()
  }

  def update(wm: Watermass): Int = db.withConnection { implicit c =>
    SQL"""update masses_eaux set code_europeen = ${wm.europeanCode}, libelle = ${wm.label},
          date_insertion = ${wm.creationDate.map(_.toDate)} where code_me = ${wm.code}""".executeUpdate()
  }

  def delete(code: String): Int = db.withConnection { implicit c => SQL"delete from masses_eaux where code_me = $code".executeUpdate() }

  def countDelete(code: String): Long = db.withConnection { implicit c =>
    SQL"select count(*) from stations where codemasseeau = $code".as(scalar[Long].single)
  }

  def purge(): Int = db.withConnection { implicit c =>
    SQL"delete from masses_eaux where code_me not in (select codemasseeau from stations where codemasseeau is not null)".executeUpdate()
  }

  def replace(code: String, replaceCode: String): Int = db.withConnection { implicit c =>
    SQL"update stations set codemasseeau = $replaceCode where codemasseeau = $code".executeUpdate()
  }

  def getStates(code: String): Seq[WatermassState] = db.withConnection { implicit c =>
    SQL"select * from masses_eaux_etats where code_me = $code order by type_etat".as(WatermassState.parser.*)
  }

  def insertState(s: WatermassState): Int = db.withConnection { implicit c =>
    SQL"insert into masses_eaux_etats(code_me, type_etat, etat) values (${s.code}, ${s.stateType}, ${s.state})".executeUpdate()
  }

  def updateState(s: WatermassState): Int = db.withConnection { implicit c =>
    SQL"update masses_eaux_etats set etat = ${s.state} where code_me = ${s.code} and type_etat = ${s.stateType}".executeUpdate()
  }

  def deleteState(code: String, stateType: String): Int = db.withConnection { implicit c =>
    SQL"delete from masses_eaux_etats where code_me = $code and type_etat = $stateType".executeUpdate()
  }
}
