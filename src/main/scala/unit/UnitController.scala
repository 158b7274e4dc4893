package unit

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import javax.inject.{Inject, Singleton}
import play.api.db.Database
import play.api.libs.json._
import unit.model.{Unit, UnitInput}

@Singleton
class UnitController @Inject()(implicit db: Database, unitDao: UnitDao) {
  /** The tables (column, type) that use a unit code: those the unit sync job reads to set actif. */
  private val uses = Seq(("chroniques_analyses", "codeunite", "varchar"), ("qualitometres_operations_resultats", "codeunite", "varchar"),
    ("qualitometres_listes", "codeunite", "integer"), ("qualitometres_points_operations_env", "unite", "varchar"))
  private val usedCodes = uses.map { case (table, column, _) => s"select $column::varchar as code from $table" }.mkString(" union all ")

  def getUnits(message: JsValue, headers: Map[String, Any], module: String, user: String): String = db.withConnection { implicit c =>
    Json.toJson(SQL"select * from analyses_unites order by code".as(Unit.parser.*)).toString()
  }

  def getUnit(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(Unit.codeRead) fold (
      valid = code => db.withConnection { implicit c =>
        Json.toJson(SQL"select * from analyses_unites where code = $code".as(Unit.parser.singleOpt)).toString()
      },
      invalid = error => jsonError("Bad json input : get unit : " + error.toString, 400))
  }

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(unitDao.getCount).toString()

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(Unit.format) fold (
      valid = u => db.withConnection { implicit c =>
        Json.toJson(SQL"""insert into analyses_unites(code, nom, symbole, statut, datecreation, datemodification, auteur,
          commentaires, nominternational, codesinternes, actif) values (${u.code}, ${u.name}, ${u.symbol}, ${u.status},
          ${u.creationDate.map(_.toDate)}, ${u.updateDate.map(_.toDate)}, ${u.author}, ${u.comment}, ${u.internationalName}, ${u.internalCodes}, ${u.active})"""
          .executeUpdate()).toString()
      },
      invalid = error => jsonError("Bad json input : create unit : " + error.toString, 400))
  }

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(Unit.codeRead) fold (
      valid = code => db.withConnection { implicit c =>
        Json.toJson(SQL(s"select count(*) from ($usedCodes) uses where code = {code}").on("code" -> code).as(scalar[Int].single)).toString()
      },
      invalid = error => jsonError("Bad json input : count unit uses : " + error.toString, 400))
  }

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(UnitInput.readUpdateUnit) fold (
      valid = u => db.withConnection { implicit c =>
        Json.toJson(SQL"""update analyses_unites set nom = ${u.name}, symbole = ${u.symbol}, statut = ${u.status},
          datecreation = ${u.creationDate.map(_.toDate)}, datemodification = ${u.updateDate.map(_.toDate)}, auteur = ${u.author}, commentaires = ${u.comment},
          nominternational = ${u.internationalName}, codesinternes = ${u.internalCodes}, actif = ${u.active}
          where code = ${u.code}""".executeUpdate()).toString()
      },
      invalid = error => jsonError("Bad json input : update unit : " + error.toString, 400))
  }

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(Unit.codeRead) fold (
      valid = code => db.withConnection { implicit c =>
        Json.toJson(SQL"delete from analyses_unites where code = $code".executeUpdate()).toString()
      },
      invalid = error => jsonError("Bad json input : delete unit : " + error.toString, 400))
  }

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String = db.withConnection { implicit c =>
    Json.toJson(SQL(s"delete from analyses_unites where code not in (select code from ($usedCodes) uses where code is not null)")
      .executeUpdate()).toString()
  }

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(Unit.replaceCodeRead) fold (
      valid = { case (code, replaceCode) => db.withTransaction { implicit c =>
        Json.toJson(uses.map { case (table, column, kind) =>
          SQL(s"update $table set $column = cast({replaceCode} as $kind) where $column::varchar = {code}")
            .on("replaceCode" -> replaceCode, "code" -> code).executeUpdate()
        }.sum).toString()
      }},
      invalid = error => jsonError("Bad json input : replace unit : " + error.toString, 400))
  }
}
