// Stand-in for the maker's data-access library: the networks in reseaux and their uses by stations.
package fr.aquasys.daeau.referentials.network.dao

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.network.model.Network
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormNetworkDao])
trait NetworkDao {
  def getAll: Seq[Network]
  def getCount: Int
  def get(code: Int): Option[Network]
  def getBySandreCode(code: String): Option[Network]
  def getMaxCode: Int
  def insert(network: Network, user: String): Int
  def update(network: Network, user: String): Int
  def delete(code: Int): Int
  def getCountDelete(code: Int): Int
  def purge: Int
  def replace(code: Int, replaceCode: Int): Int
}

class AnormNetworkDao @Inject()(db: Database) extends NetworkDao {
  def getAll: Seq[Network] = db.withConnection { implicit c => SQL"select * from reseaux order by code".as(Network.parser.*) }

  def getCount: Int = db.withConnection { implicit c => SQL"select count(*) from reseaux".as(SqlParser.scalar[Int].single) }

  def get(code: Int): Option[Network] = db.withConnection { implicit c =>
    SQL"select * from reseaux where code = $code".as(Network.parser.singleOpt)
  }

  def getBySandreCode(code: String): Option[Network] = db.withConnection { implicit c =>
    SQL"select * from reseaux where codesandre = $code".as(Network.parser.*).headOption
  }

  def getMaxCode: Int = db.withConnection { implicit c => SQL"select coalesce(max(code), 0) from reseaux".as(SqlParser.scalar[Int].single) }

  def insert(n: Network, user: String): Int = db.withConnection { implicit c =>
    SQL"""insert into reseaux(code, codesandre, libelle, mnemonique, finalite, commentaire, codegestionnaire, loginmaj, datemaj)
      values (${n.code}, ${n.sandreCode}, ${n.name}, ${n.mnemonic}, ${n.finality}, ${n.comment}, ${n.contributorCode}, $user, now())""".executeUpdate()
  }

  def update(n: Network, user: String): Int = db.withConnection { implicit c =>
    SQL"""update reseaux set codesandre = ${n.sandreCode}, libelle = ${n.name}, mnemonique = ${n.mnemonic}, finalite = ${n.finality},
      commentaire = ${n.comment}, codegestionnaire = ${n.contributorCode}, loginmaj = $user, datemaj = now() where code = ${n.code}""".executeUpdate()
  }

  def delete(code: Int): Int = db.withConnection { implicit c => SQL"delete from reseaux where code = $code".executeUpdate() }

  def getCountDelete(code: Int): Int = db.withConnection { implicit c =>
    SQL"select count(*) from stations_reseaux where codereseau = $code".as(SqlParser.scalar[Int].single)
  }

  def purge: Int = db.withConnection { implicit c =>
    SQL"delete from reseaux where code not in (select codereseau from stations_reseaux where codereseau is not null)".executeUpdate()
  }

  def replace(code: Int, replaceCode: Int): Int = db.withConnection { implicit c =>
    SQL"update stations_reseaux set codereseau = $replaceCode where codereseau = $code".executeUpdate()
  }
}
