// Stand-in for the maker's data-access library: the access shared by the referentials stored by code (fractions, methods, supports, units).
package fr.aquasys.daeau.referentials.fraction.itf

import anorm._
import java.sql.Connection
import play.api.db.Database

trait ReferentialCodeDao[T] {
  def getAll: Seq[T]
  def getCount(): Int
  def get(code: String): Option[T]
  def insert(row: T): Int
  def update(row: T): Int
  def countDelete(code: String): Int
  def delete(code: String): Int
  def purge(): Int
  def replace(code: String, replaceCode: String): Int
}

/** The table of the referential, its row parser, and each use of its code: (table, column, column type). */
abstract class AnormReferentialCodeDao[T](db: Database, table: String, parser: RowParser[T], uses: Seq[(String, String, String)])
  extends ReferentialCodeDao[T] {
  def insertWithConnection(row: T)(implicit c: Connection): Int
  def updateWithConnection(row: T)(implicit c: Connection): Int

  private val count = SqlParser.scalar[Int].single

  def getAll: Seq[T] = db.withConnection { implicit c => SQL(s"select * from $table order by code").as(parser.*) }

  def getCount(): Int = db.withConnection { implicit c => SQL(s"select count(*)::int from $table").as(count) }

  def get(code: String): Option[T] = db.withConnection { implicit c =>
    SQL(s"select * from $table where code = {code}").on("code" -> code).as(parser.singleOpt)
  }

  def insert(row: T): Int = db.withConnection(insertWithConnection(row)(_))

  def update(row: T): Int = db.withConnection(updateWithConnection(row)(_))

  def countDelete(code: String): Int = db.withConnection { implicit c =>
    uses.map { case (use, column, _) =>
      SQL(s"select count(*)::int from $use where $column::varchar = {code}").on("code" -> code).as(count)
    }.sum
  }

  def delete(code: String): Int = db.withConnection { implicit c =>
    SQL(s"delete from $table where code = {code}").on("code" -> code).executeUpdate()
  }

  def purge(): Int = db.withConnection { implicit c =>
    val used = uses.map { case (use, column, _) => s"select $column::varchar from $use where $column is not null" }
    SQL(s"delete from $table where code not in (${used.mkString(" union ")})").executeUpdate()
  }

  def replace(code: String, replaceCode: String): Int = db.withTransaction { implicit c =>
    uses.map { case (use, column, columnType) =>
      SQL(s"update $use set $column = cast({replaceCode} as $columnType) where $column::varchar = {code}")
        .on("code" -> code, "replaceCode" -> replaceCode).executeUpdate()
    }.sum
  }
}
