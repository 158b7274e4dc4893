/*
 * Stores units in analyses_unites through the generic referential code DAO. It adds insert and
 * update statements that run on a connection the caller owns, and lists the tables and columns
 * that refer to a unit code with their SQL types. UnitController exposes the shared referential
 * routes under the name "unit", plus two aliases.
 */
package unit

import anorm._
import fr.aquasys.daeau.referentials.fraction.itf.AnormReferentialCodeDao
import fraction.ReferentialCodeController
import java.sql.Connection
import javax.inject.{Inject, Singleton}
import play.api.db.Database
import play.api.libs.json._
import unit.model.Unit

/** The units in analyses_unites, and the tables (column, type) that use a unit code: those the unit sync job reads to set actif. */
class UnitTable @Inject()(db: Database) extends AnormReferentialCodeDao[Unit](db, "analyses_unites", Unit.parser,
  Seq(("chroniques_analyses", "codeunite", "varchar"), ("qualitometres_operations_resultats", "codeunite", "varchar"),
    ("qualitometres_listes", "codeunite", "integer"), ("qualitometres_points_operations_env", "unite", "varchar"))) {

  /**
   * The caller supplies the connection, so several writes can share one transaction. Joda dates
   * are bound as java.util.Date, and None binds as null. The method returns the number of rows
   * inserted.
   */
  def insertWithConnection(u: Unit)(implicit c: Connection): Int =
    SQL"""insert into analyses_unites(code, nom, symbole, statut, datecreation, datemodification, auteur,
      commentaires, nominternational, codesinternes, actif) values (${u.code}, ${u.name}, ${u.symbol}, ${u.status},
      ${u.creationDate.map(_.toDate)}, ${u.updateDate.map(_.toDate)}, ${u.author}, ${u.comment}, ${u.internationalName}, ${u.internalCodes}, ${u.active})"""
      .executeUpdate()

  /**
   * The row is matched by code, and every other column is overwritten, actif included, so a None
   * clears a stored value. The method returns 0 when no row has the code.
   */
  def updateWithConnection(u: Unit)(implicit c: Connection): Int =
    SQL"""update analyses_unites set nom = ${u.name}, symbole = ${u.symbol}, statut = ${u.status},
      datecreation = ${u.creationDate.map(_.toDate)}, datemodification = ${u.updateDate.map(_.toDate)}, auteur = ${u.author}, commentaires = ${u.comment},
      nominternational = ${u.internationalName}, codesinternes = ${u.internalCodes}, actif = ${u.active}
      where code = ${u.code}""".executeUpdate()
}

/**
 * The shared controller receives the DAO, the name "unit" and the readers for the code and
 * replacement-code bodies.
 */
@Singleton
class UnitController @Inject()(units: UnitTable) extends ReferentialCodeController[Unit](units, "unit", Unit.codeRead, Unit.replaceCodeRead) {
  /**
   * Runs the same handler as getAll, under the route name that unit messages use.
   */
  def getUnits(message: JsValue, headers: Map[String, Any], module: String, user: String): String = getAll(message, headers, module, user)

  /**
   * Runs the same handler as get, which reads the body through Unit.codeRead.
   */
  def getUnit(message: JsValue, headers: Map[String, Any], module: String, user: String): String = get(message, headers, module, user)
}
