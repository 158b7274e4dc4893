package watershed.controller

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.daeau.referentials.watershed.model.Watershed
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import play.api.db.Database
import play.api.libs.json._
import synchro.JobSynchroWatershed
import synchro.domain.{SsWaterShedSandre, WaterShedSandre}
import watershed.model.{SearchCriterias, Station, WatershedFile}

import javax.inject.{Inject, Singleton}
import scala.xml.{Elem, XML}

@Singleton
class WatershedController @Inject()(db: Database, jobSynchroWatershed: JobSynchroWatershed) {

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Watershed.idRead) fold (
      valid = id => Json.toJson(db.withConnection(implicit c => SQL"select * from bassins_versants where id = $id".as(Watershed.parser.singleOpt))).toString(),
      invalid = error => jsonError("Bad json input : get watershed : " + error.toString, 400))

  def getStations(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Watershed.idRead) fold (
      valid = id => Json.toJson(db.withConnection(implicit c => Station.inWatershed(id))).toString(),
      invalid = error => jsonError("Bad json input : get watershed stations : " + error.toString, 400))

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(db.withConnection(implicit c => SQL"select * from bassins_versants order by id".as(Watershed.parser.*))).toString()

  def getAllPublic(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(SearchCriterias.reads) fold (
      valid = criterias => Json.toJson(db.withConnection { implicit c =>
        val pattern = "%" + criterias.searchValue.getOrElse("") + "%"
        SQL"select * from bassins_versants where coalesce(code, '') || ' ' || coalesce(nom, '') ilike $pattern order by id".as(Watershed.parser.*)
      }).toString(),
      invalid = error => jsonError("Bad json input : get public watersheds : " + error.toString, 400))

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(db.withConnection(implicit c => SQL"select count(*) from bassins_versants".as(scalar[Long].single))).toString()

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Watershed] fold (
      valid = ws => Json.toJson(db.withConnection(implicit c => SQL"insert into bassins_versants(code, nom) values (${ws.code}, ${ws.name})".executeUpdate())).toString(),
      invalid = error => jsonError("Bad json input : create watershed : " + error.toString, 400))

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Watershed.idRead) fold (
      valid = id => Json.toJson(db.withConnection(implicit c => SQL"select count(*) from stations where idbassinversant = $id".as(scalar[Long].single))).toString(),
      invalid = error => jsonError("Bad json input : count delete watershed : " + error.toString, 400))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Watershed] fold (
      valid = ws => Json.toJson(db.withConnection(implicit c => SQL"update bassins_versants set code = ${ws.code}, nom = ${ws.name} where id = ${ws.id}".executeUpdate())).toString(),
      invalid = error => jsonError("Bad json input : update watershed : " + error.toString, 400))

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Watershed] fold (
      valid = ws => Json.toJson(db.withConnection(implicit c => SQL"delete from bassins_versants where id = ${ws.id}".executeUpdate())).toString(),
      invalid = error => jsonError("Bad json input : delete watershed : " + error.toString, 400))

  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(db.withConnection(implicit c =>
      SQL"delete from bassins_versants where id not in (select idbassinversant from stations where idbassinversant is not null)".executeUpdate())).toString()

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(Watershed.replaceIdsRead) fold (
      valid = { case (id, replaceId) => Json.toJson(db.withConnection(implicit c =>
        SQL"update stations set idbassinversant = $replaceId where idbassinversant = $id".executeUpdate())).toString() },
      invalid = error => jsonError("Bad json input : replace watershed : " + error.toString, 400))

  /**
   * CSV: a header line naming the columns (CdEuBassinDCE;NomBassinDCE), then one watershed a line.
   */
  def uploadCSV(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[WatershedFile] fold (
      valid = file => {
        val lines = file.fileContent.split("\r?\n").filter(_.trim.nonEmpty).map(_.split(";", -1).map(_.trim.stripPrefix("\"").stripSuffix("\"")))
        val records = lines.drop(1).map(values => JsObject(lines.head.zip(values.map(v => if (v.isEmpty) JsNull else JsString(v))).toSeq))
        importRecords(file, JsArray(records.toSeq).as[Seq[WaterShedSandre]])
      },
      invalid = error => jsonError("Bad json input : import watershed csv : " + error.toString, 400))

  /**
   * XML: the BassinDCE and SsBassinDCEAdmin elements wherever they are, each read as a JSON object of its fields.
   */
  def uploadXML(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[WatershedFile] fold (
      valid = file => {
        val xml = XML.loadString(file.fileContent)
        def records(label: String) = JsArray((xml \\ label).map(node => JsObject(node.child.collect { case e: Elem => e.label -> JsString(e.text.trim) })))
        importRecords(file, records("BassinDCE").as[Seq[WaterShedSandre]] ++
          records("SsBassinDCEAdmin").as[Seq[SsWaterShedSandre]].map(s => WaterShedSandre(Some(s.CdEuSsBassinDCEAdmin), s.NomSsBassinDCEAdmin)))
      },
      invalid = error => jsonError("Bad json input : import watershed xml : " + error.toString, 400))

  /**
   * Inserts the records whose code is not stored; updates the stored ones only with insertOrUpdate. Returns their count.
   */
  private def importRecords(file: WatershedFile, records: Seq[WaterShedSandre]): String = db.withTransaction { implicit c =>
    Json.toJson(records.map(ws => ws.CdEuBassinDCE.flatMap(jobSynchroWatershed.getbyCode) match {
      case None => jobSynchroWatershed.insertWithConnection(ws)._2
      case Some(_) => if (file.insertOrUpdate) jobSynchroWatershed.updateWithConnection(ws) else 0
    }).sum).toString()
  }
}
