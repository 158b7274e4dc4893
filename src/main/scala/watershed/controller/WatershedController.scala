/*
 * Serves watershed routes with SQL on bassins_versants and stations, where each request borrows
 * one connection from db. It also imports watershed files: CSV rows and XML elements are built
 * into JSON objects, read as WaterShedSandre, and written through JobSynchroWatershed inside a
 * single transaction.
 */
package watershed.controller

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.daeau.referentials.watershed.model.Watershed
import play.api.db.Database
import play.api.libs.json._
import synchro.JobSynchroWatershed
import synchro.domain.{SsWaterShedSandre, WaterShedSandre}
import watermass.Answer
import watershed.model.{SearchCriterias, Station, WatershedFile}

import java.sql.Connection
import javax.inject.{Inject, Singleton}
import scala.xml.{Elem, XML}

@Singleton
class WatershedController @Inject()(db: Database, jobSynchroWatershed: JobSynchroWatershed) {

  /**
   * Runs the block on a borrowed connection and writes its result with the matching Writes. The
   * result is a JsValue, so handlers can either pass it to Answer or call toString.
   */
  private def sql[T: Writes](block: Connection => T): JsValue = Json.toJson(db.withConnection(block))

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // singleOpt yields None when the id has no row, and fails when the id has more than one.
    Answer(message, Watershed.idRead, "get watershed")(id => sql(implicit c => SQL"select * from bassins_versants where id = $id".as(Watershed.parser.singleOpt)))

  def getStations(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Watershed.idRead, "get watershed stations")(id => sql(implicit c => Station.inWatershed(id)))

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    sql(implicit c => SQL"select * from bassins_versants order by id".as(Watershed.parser.*)).toString()

  def getAllPublic(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, SearchCriterias.reads, "get public watersheds")(criterias => sql { implicit c =>
      // A missing searchValue gives "%%", which matches every row. Any % or _ in the value acts as
      // a wildcard.
      val pattern = "%" + criterias.searchValue.getOrElse("") + "%"
      // coalesce keeps a null code or name from nulling the whole string. ilike ignores case, so
      // "loi" matches code "L1" with name "Loire" through "L1 Loire".
      SQL"select * from bassins_versants where coalesce(code, '') || ' ' || coalesce(nom, '') ilike $pattern order by id".as(Watershed.parser.*)
    })

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    sql(implicit c => SQL"select count(*) from bassins_versants".as(scalar[Long].single)).toString()

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Watershed.format, "create watershed")(ws => sql(implicit c => SQL"insert into bassins_versants(code, nom) values (${ws.code}, ${ws.name})".executeUpdate()))

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Counts the stations that point at the id, which are the rows a delete would orphan or a
    // replace would move.
    Answer(message, Watershed.idRead, "count delete watershed")(id => sql(implicit c => SQL"select count(*) from stations where idbassinversant = $id".as(scalar[Long].single)))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The body's id selects the row, and both code and name are overwritten with the body's
    // values.
    Answer(message, Watershed.format, "update watershed")(ws => sql(implicit c => SQL"update bassins_versants set code = ${ws.code}, nom = ${ws.name} where id = ${ws.id}".executeUpdate()))

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Watershed.format, "delete watershed")(ws => sql(implicit c => SQL"delete from bassins_versants where id = ${ws.id}".executeUpdate()))

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Deletes only the watersheds that no station references. The null filter matters because NOT
    // IN over a list containing null matches no row.
    sql(implicit c => SQL"delete from bassins_versants where id not in (select idbassinversant from stations where idbassinversant is not null)".executeUpdate()).toString()

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Watershed.replaceIdsRead, "replace watershed") { case (id, replaceId) =>
      // Moves the stations from id to replaceId and answers with how many were moved. The old
      // watershed row itself stays.
      sql(implicit c => SQL"update stations set idbassinversant = $replaceId where idbassinversant = $id".executeUpdate())
    }

  /**
   * CSV: a header line naming the columns (CdEuBassinDCE;NomBassinDCE), then one watershed a line.
   */
  def uploadCSV(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, WatershedFile.format, "import watershed csv") { file =>
      // Lines end with \n or \r\n, and blank lines are dropped. Each field is trimmed and loses
      // one leading and one trailing quote, and the -1 split keeps empty trailing fields.
      val lines = file.fileContent.split("\r?\n").filter(_.trim.nonEmpty).map(_.split(";", -1).map(_.trim.stripPrefix("\"").stripSuffix("\"")))
      // Header names become the keys, and zip stops at the shorter row. Empty values become
      // JsNull, which reads as None, so "\"FR01\";" gives
      // {"CdEuBassinDCE":"FR01","NomBassinDCE":null}. A file with no non-blank line has no head
      // and throws.
      val records = lines.drop(1).map(values => JsObject(lines.head.zip(values.map(v => if (v.isEmpty) JsNull else JsString(v))).toSeq))
      importRecords(file, JsArray(records.toSeq).as[Seq[WaterShedSandre]])
    }

  /**
   * XML: the BassinDCE and SsBassinDCEAdmin elements wherever they are, each read as a JSON object of its fields.
   */
  def uploadXML(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, WatershedFile.format, "import watershed xml") { file =>
      val xml = XML.loadString(file.fileContent)
      // Takes every element with the label at any depth. Its direct element children become string
      // fields of trimmed text, and attributes are ignored.
      def records(label: String) = JsArray((xml \\ label).map(node => JsObject(node.child.collect { case e: Elem => e.label -> JsString(e.text.trim) })))
      // Sub-basins are stored as watersheds with their code wrapped in Some. A sub-basin without
      // CdEuSsBassinDCEAdmin makes .as throw.
      importRecords(file, records("BassinDCE").as[Seq[WaterShedSandre]] ++
        records("SsBassinDCEAdmin").as[Seq[SsWaterShedSandre]].map(s => WaterShedSandre(Some(s.CdEuSsBassinDCEAdmin), s.NomSsBassinDCEAdmin)))
    }

  /**
   * Inserts the records whose code is not stored; updates the stored ones only with insertOrUpdate. Returns their count.
   */
  private def importRecords(file: WatershedFile, records: Seq[WaterShedSandre]): JsValue = db.withTransaction { implicit c =>
    // A record with no code is never looked up and is always inserted. The answer is the sum of
    // the rows written, and an exception rolls back the whole file.
    Json.toJson(records.map(ws => ws.CdEuBassinDCE.flatMap(jobSynchroWatershed.getbyCode) match {
      // Only the second element of the pair that insertWithConnection returns is counted.
      case None => jobSynchroWatershed.insertWithConnection(ws)._2
      // A known code counts 0 unless the file asks for updates.
      case Some(_) => if (file.insertOrUpdate) jobSynchroWatershed.updateWithConnection(ws) else 0
    }).sum)
  }
}
