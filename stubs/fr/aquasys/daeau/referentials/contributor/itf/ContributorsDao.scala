// Stand-in for the maker's data-access library: the contributors in intervenants, their uses and their groups.
package fr.aquasys.daeau.referentials.contributor.itf

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.contributor.model._
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormContributorsDao])
trait ContributorsDao {
  def getAllWithSandreCode(): Seq[ContributorLight]
  def getAll(): Seq[Contributor]
  def get(sandreCode: String): Option[Contributor]
  def getBySiret(siret: String): Option[Contributor]
  def getById(id: Int): Option[Contributor]
  def getTable(input: ContributorTableInput): Seq[Contributor]
  def getMax: Int
  def getCount: Int
  def create(contributor: Contributor, user: String): Int
  def update(contributor: Contributor, user: String): Int
  def updateLocalisation(user: String, siret: String, x: Double, y: Double, projection: Int): Int
  def updateAdres(setClause: String, siret: String): Int
  def getCountDelete(id: Int): Int
  def delete(id: Int): Int
  def purge(): Int
  def replace(id: Int, replaceId: Int): Int
  def getStationContributors(stationType: String, stationId: Option[Int]): Seq[Contributor]
  def getAnalysisContributors(column: String): Seq[Contributor]
}

class AnormContributorsDao @Inject()(db: Database) extends ContributorsDao {
  /** The tables and columns that hold a contributor's id. */
  private val uses = Seq("stations_intervenants" -> "codeintervenant", "chroniques_analyses" -> "codeproducteur",
    "chroniques_analyses" -> "codelaboratoire", "chroniques_analyses" -> "codedeterminateur",
    "groupes_intervenants_membres" -> "codeintervenant")

  def getAllWithSandreCode(): Seq[ContributorLight] = db.withConnection { implicit c =>
    SQL"select codeintervenant, codesandre from intervenants where codesandre is not null order by codeintervenant".as(ContributorLight.parser.*)
  }

  def getAll(): Seq[Contributor] = db.withConnection { implicit c =>
    SQL"select * from intervenants order by codeintervenant".as(Contributor.parser.*)
  }

  def get(sandreCode: String): Option[Contributor] = db.withConnection { implicit c =>
    SQL"select * from intervenants where codesandre = $sandreCode limit 1".as(Contributor.parser.singleOpt)
  }

  def getBySiret(siret: String): Option[Contributor] = db.withConnection { implicit c =>
    SQL"select * from intervenants where siret = $siret limit 1".as(Contributor.parser.singleOpt)
  }

  def getById(id: Int): Option[Contributor] = db.withConnection { implicit c =>
    SQL"select * from intervenants where codeintervenant = $id".as(Contributor.parser.singleOpt)
  }

  def getTable(input: ContributorTableInput): Seq[Contributor] = db.withConnection { implicit c =>
    val search = "%" + input.searchValue.getOrElse("").toLowerCase + "%"
    val size = input.nbElements.getOrElse(Int.MaxValue)
    SQL"""select * from intervenants where lower(concat(nom, ' ', siret, ' ', codesandre, ' ', mnemonique)) like $search
          order by codeintervenant limit $size offset ${input.page.getOrElse(0).toLong * size}""".as(Contributor.parser.*)
  }

  def getMax: Int = db.withConnection { implicit c =>
    SQL"select coalesce(max(codeintervenant), 0) from intervenants".as(scalar[Int].single)
  }

  def getCount: Int = db.withConnection { implicit c =>
    SQL"select count(*) from intervenants".as(scalar[Int].single)
  }

  def create(contributor: Contributor, user: String): Int = db.withTransaction { implicit c =>
    val id = SQL"select coalesce(max(codeintervenant) + 1, 1) from intervenants".as(scalar[Int].single)
    val columns = contributor.copy(id = id).columns :+ NamedParameter("loginmaj", user)
    SQL(s"insert into intervenants(${columns.map(_.name).mkString(", ")}, datemaj) values (${columns.map("{" + _.name + "}").mkString(", ")}, now())")
      .on(columns: _*).executeUpdate()
  }

  def update(contributor: Contributor, user: String): Int = db.withConnection { implicit c =>
    val columns = contributor.columns :+ NamedParameter("loginmaj", user)
    SQL(s"update intervenants set ${columns.map(p => p.name + " = {" + p.name + "}").mkString(", ")}, datemaj = now() where codeintervenant = {codeintervenant}")
      .on(columns: _*).executeUpdate()
  }

  def updateLocalisation(user: String, siret: String, x: Double, y: Double, projection: Int): Int = db.withConnection { implicit c =>
    SQL"update intervenants set x = $x, y = $y, projection = $projection, loginmaj = $user, datemaj = now() where siret = $siret".executeUpdate()
  }

  /** setClause is the caller's " set ..." text, its values already quoted. */
  def updateAdres(setClause: String, siret: String): Int = db.withConnection { implicit c =>
    SQL("update intervenants " + setClause + " where siret = {siret}").on("siret" -> siret).executeUpdate()
  }

  def getCountDelete(id: Int): Int = db.withConnection { implicit c =>
    uses.map { case (table, column) => SQL"select count(*) from #$table where #$column = $id".as(scalar[Int].single) }.sum
  }

  def delete(id: Int): Int = db.withConnection { implicit c =>
    SQL"delete from intervenants where codeintervenant = $id".executeUpdate()
  }

  def purge(): Int = db.withConnection { implicit c =>
    SQL("delete from intervenants where " + uses.map { case (table, column) =>
      s"codeintervenant not in (select $column from $table where $column is not null)" }.mkString(" and ")).executeUpdate()
  }

  def replace(id: Int, replaceId: Int): Int = db.withTransaction { implicit c =>
    uses.map { case (table, column) => SQL"update #$table set #$column = $replaceId where #$column = $id".executeUpdate() }.sum
  }

  /** The contributors linked to the stations of a type, or to one of them. */
  def getStationContributors(stationType: String, stationId: Option[Int]): Seq[Contributor] = db.withConnection { implicit c =>
    SQL"""select * from intervenants where codeintervenant in (select si.codeintervenant from stations_intervenants si
          join stations s on s.id = si.idstation where s.typestation = $stationType and ($stationId::integer is null or s.id = $stationId))
          order by codeintervenant""".as(Contributor.parser.*)
  }

  /** The contributors that analyses name in the role of this column. */
  def getAnalysisContributors(column: String): Seq[Contributor] = db.withConnection { implicit c =>
    SQL"select * from intervenants where codeintervenant in (select #$column from chroniques_analyses) order by codeintervenant"
      .as(Contributor.parser.*)
  }
}

@ImplementedBy(classOf[AnormContributorGroupDao])
trait ContributorGroupDao {
  def getAll: Seq[ContributorGroup]
  def get(code: Int): Option[ContributorGroup]
  def create(group: ContributorGroup, user: String): Int
  def update(group: ContributorGroup, user: String): Int
  def delete(code: Int): Int
}

class AnormContributorGroupDao @Inject()(db: Database) extends ContributorGroupDao {
  private def read(code: Option[Int]): Seq[ContributorGroup] = db.withConnection { implicit c =>
    SQL"select code, nom from groupes_intervenants where $code::integer is null or code = $code order by code"
      .as((int("code") ~ SqlParser.get[Option[String]]("nom")).map { case code ~ name =>
        ContributorGroup(Some(code), name, SQL"select codeintervenant from groupes_intervenants_membres where codegroupe = $code order by codeintervenant".as(int(1).*))
      }.*)
  }

  def getAll: Seq[ContributorGroup] = read(None)

  def get(code: Int): Option[ContributorGroup] = read(Some(code)).headOption

  private def setMembers(code: Int, contributors: Seq[Int])(implicit c: java.sql.Connection): Unit = {
    SQL"delete from groupes_intervenants_membres where codegroupe = $code".executeUpdate()
    contributors.foreach(id => SQL"insert into groupes_intervenants_membres(codegroupe, codeintervenant) values ($code, $id)".executeUpdate())
  }

  def create(group: ContributorGroup, user: String): Int = db.withTransaction { implicit c =>
    val code = SQL"select coalesce(max(code) + 1, 1) from groupes_intervenants".as(scalar[Int].single)
    setMembers(code, group.contributors)
    SQL"insert into groupes_intervenants(code, nom, loginmaj, datemaj) values ($code, ${group.name}, $user, now())".executeUpdate()
  }

  def update(group: ContributorGroup, user: String): Int = db.withTransaction { implicit c =>
    val updated = SQL"update groupes_intervenants set nom = ${group.name}, loginmaj = $user, datemaj = now() where code = ${group.code}".executeUpdate()
    if (updated > 0) group.code.foreach(setMembers(_, group.contributors))
    updated
  }

  def delete(code: Int): Int = db.withTransaction { implicit c =>
    SQL"delete from groupes_intervenants_membres where codegroupe = $code".executeUpdate()
    SQL"delete from groupes_intervenants where code = $code".executeUpdate()
  }
}
