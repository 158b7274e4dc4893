/*
 * Reads and updates rows of the referentiels_sandre table, one row per referential code. get loads
 * the row for a code through a parser that maps the table's columns onto ReferentialSandreCode,
 * and update writes every field back to the row with that code. Each call opens its own
 * connection.
 */
package sandre.dao

import anorm.SqlParser._
import anorm._
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

/**
 * One entry of the Sandre referential register: a referential's code, its status, when and by whom it was last
 * synchronised, and its version.
 */
case class ReferentialSandreCode(code: String, name: Option[String] = None, status: Option[String] = None,
                                 updateDate: Option[DateTime] = None, version: Option[String] = None,
                                 user: Option[String] = None)

@Singleton
class ReferentialSandreCodeDao @Inject()(db: Database) {
  /**
   * Only code must be non-null; a null in any other column becomes None.
   */
  private val parser = str("code") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[String]]("statut") ~
    SqlParser.get[Option[DateTime]]("datemaj") ~ SqlParser.get[Option[String]]("version") ~ SqlParser.get[Option[String]]("utilisateur") map {
    case code ~ name ~ status ~ updateDate ~ version ~ user => ReferentialSandreCode(code, name, status, updateDate, version, user)
  }

  def get(code: String): Option[ReferentialSandreCode] = db.withConnection { implicit c =>
    // singleOpt gives None when no row has the code and fails if more than one does.
    SQL"select code, nom, statut, datemaj, version, utilisateur from referentiels_sandre where code = $code".as(parser.singleOpt)
  }

  def update(entry: ReferentialSandreCode): Int = db.withConnection { implicit c =>
    // Every field is written, so a None sets that column to null; the date goes to the driver as a
    // java.util.Date. The result is the number of rows changed, 0 when no row has the code, since
    // nothing is inserted.
    SQL"""update referentiels_sandre set nom = ${entry.name}, statut = ${entry.status}, datemaj = ${entry.updateDate.map(_.toDate)},
          version = ${entry.version}, utilisateur = ${entry.user} where code = ${entry.code}""".executeUpdate()
  }
}
