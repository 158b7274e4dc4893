/*
 * Reads and writes analysis parameter selections with SQL over two tables: one selection row, plus
 * one row per parameter code joined to it by idselection. getAll returns every selection with its
 * codes in sorted order. create inserts a selection and its codes in one transaction and answers
 * the number of rows written.
 */
package parameter

import anorm.SqlParser._
import anorm._
import fr.aquasys.daeau.referentials.parameter.model.SelectionInputWithParam
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import javax.inject.{Inject, Singleton}
import play.api.db.Database
import play.api.libs.json._

@Singleton
class SelectionController @Inject()(db: Database) {
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = db.withConnection { implicit c =>
    // The left join keeps selections without parameters; for them array_agg yields a single null,
    // which array_remove drops, leaving an empty list.
    Json.toJson(SQL"""select s.id, s.nom, array_remove(array_agg(p.codeparametre order by p.codeparametre), null) as parametres
        from analyses_selections s left join analyses_selections_parametres p on p.idselection = s.id group by s.id, s.nom order by s.id"""
      .as((int("id") ~ str("nom") ~ get[List[String]]("parametres") map {
        // Each row becomes a selection carrying its id in Some.
        case id ~ name ~ parameters => SelectionInputWithParam(Some(id), name, parameters)
      }).*)).toString()
  }

  /** Writes the selection and its parameters; returns the rows written. */
  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[SelectionInputWithParam] fold (
      valid = selection => db.withTransaction { implicit c =>
        // The id comes from the insert's returning clause, so any id in the message is not used;
        // the link rows are written with this one.
        val id = SQL"insert into analyses_selections(nom) values (${selection.name}) returning id".as(scalar[Int].single)
        // The answer counts the selection row plus each link insert, so three codes give 1 + 3 =
        // 4; all inserts share the transaction, so a failing link insert also undoes the selection
        // row.
        Json.toJson(1 + selection.parameters.map(code =>
          SQL"insert into analyses_selections_parametres(idselection, codeparametre) values ($id, $code)".executeUpdate()).sum).toString()
      },
      invalid = error => jsonError("Bad json input : create parameter selection : " + error.toString, 400))
}
