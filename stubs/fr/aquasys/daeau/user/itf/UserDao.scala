// Stand-in for the maker's data-access library: the users in utilisateurs.
package fr.aquasys.daeau.user.itf

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class User(login: String, isAdmin: Option[String])

@ImplementedBy(classOf[AnormUserDao])
trait UserDao {
  def get(login: String): Option[User]
}

class AnormUserDao @Inject()(db: Database) extends UserDao {
  def get(login: String): Option[User] = db.withConnection { implicit c =>
    SQL"select login, admin from utilisateurs where login = $login"
      .as((str("login") ~ SqlParser.get[Option[String]]("admin")).map { case login ~ admin => User(login, admin) }.singleOpt)
  }
}
