// Stand-in for the maker's data-access library: the global parameters in parametres_sieau.
package fr.aquasys.daeau.administration.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.administration.model.SieauParameters
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def getAllModules: Seq[SieauParameters]
  def get(parameter: String, module: String): Option[SieauParameters]
  def insert(parameter: SieauParameters, user: Option[String]): Int
  def insertAll(parameters: Seq[SieauParameters], user: Option[String]): Int
  def update(parameter: SieauParameters, user: Option[String]): Int
  def updateAll(parameters: Seq[SieauParameters], user: Option[String]): Int
  def delete(parameter: SieauParameters): Int
  def deleteAll(parameters: Seq[SieauParameters]): Int
}

class AnormSieauParametersDao @Inject()(db: Database) extends SieauParametersDao {
  def getAllModules: Seq[SieauParameters] = db.withConnection { implicit c =>
    SQL"select * from parametres_sieau order by module, parametre".as(SieauParameters.parser.*)
  }

  def get(parameter: String, module: String): Option[SieauParameters] = db.withConnection { implicit c =>
    SQL"select * from parametres_sieau where parametre = $parameter and module = $module".as(SieauParameters.parser.singleOpt)
  }

  def insert(parameter: SieauParameters, user: Option[String]): Int = insertAll(Seq(parameter), user)

  def insertAll(parameters: Seq[SieauParameters], user: Option[String]): Int = db.withTransaction { implicit c =>
    parameters.map(p => SQL"""insert into parametres_sieau(parametre, module, valeur, datemaj, loginmaj)
      values (${p.parameter}, ${p.module}, ${p.value}, now(), $user)""".executeUpdate()).sum
  }

  def update(parameter: SieauParameters, user: Option[String]): Int = updateAll(Seq(parameter), user)

  def updateAll(parameters: Seq[SieauParameters], user: Option[String]): Int = db.withTransaction { implicit c =>
    parameters.map(p => SQL"""update parametres_sieau set valeur = ${p.value}, datemaj = now(), loginmaj = $user
      where parametre = ${p.parameter} and module = ${p.module}""".executeUpdate()).sum
  }

  def delete(parameter: SieauParameters): Int = deleteAll(Seq(parameter))

  def deleteAll(parameters: Seq[SieauParameters]): Int = db.withTransaction { implicit c =>
    parameters.map(p => SQL"delete from parametres_sieau where parametre = ${p.parameter} and module = ${p.module}".executeUpdate()).sum
  }
}
