/*
 * Manages analysis parameters through plain DAO routes, raw SQL usage counts and code replacement
 * over three tables that refer to parameter codes, a purge of unused parameters, and CSV or Sandre
 * XML imports. Both imports turn the file into a sequence of JSON records and meet in
 * importRecords. There the records are validated as ParametreSandre and written through
 * JobSynchroParameters inside one transaction block. The job's updateActives runs before a purge
 * and, when the file asks for it, after an import, so the actif flags follow current usage. The
 * only state is purgeRunning, raised for the length of a purge and read by purgeIsRunning.
 */
package parameter

import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.daeau.referentials.parameter.domain.Parameter
import fr.aquasys.daeau.referentials.parameter.domain.Parameter._
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import javax.inject.{Inject, Singleton}
import parameter.model.ParameterFile
import play.api.db.Database
import play.api.libs.json._
import synchro.JobSynchroParameters
import synchro.domain.parameter.ParametreSandre

import java.util.concurrent.atomic.AtomicBoolean
import scala.util.Try
import scala.xml.{Elem, Node, XML}

@Singleton
class ParameterController @Inject()(parameterDao: ParameterDao, job: JobSynchroParameters, db: Database) {
  /**
   * One flag for this singleton instance; purge sets it true and resets it in a finally block, so
   * it drops back to false even when the purge throws.
   */
  private val purgeRunning = new AtomicBoolean(false)

  def getCount(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(parameterDao.getCount).toString()

  def getParameters(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(parameterDao.getAll).toString()

  /** The parameters of type INSTALLATION. */
  def getInstallationParameters(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(parameterDao.getAll.filter(_.typeParam.contains("INSTALLATION"))).toString()

  def getCalculateParameter(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Keeps the parameters whose calculate value contains "1", the same way
    // getInstallationParameters tests typeParam.
    Json.toJson(parameterDao.getAll.filter(_.calculate.contains("1"))).toString()

  def getParameter(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(codeRead) fold (
      valid = code => Json.toJson(parameterDao.get(code)).toString(),
      invalid = error => jsonError("Bad json input : get parameter : " + error.toString, 400))

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Parameter] fold (
      valid = parameter => Json.toJson(parameterDao.insert(parameter)).toString(),
      invalid = error => jsonError("Bad json input : create parameter : " + error.toString, 400))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Parameter] fold (
      valid = parameter => Json.toJson(parameterDao.update(parameter)).toString(),
      invalid = error => jsonError("Bad json input : update parameter : " + error.toString, 400))

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[Parameter] fold (
      valid = parameter => Json.toJson(parameterDao.delete(parameter.code)).toString(),
      invalid = error => jsonError("Bad json input : delete parameter : " + error.toString, 400))

  /** The rows of the tables the sync job reads for the actif flag that use this code. */
  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The answer is one integer, the sum of three counts; 2 matching rows in the first table, 0 in
    // the second and 5 in the third answer 7. Two columns are cast to varchar so they compare with
    // the string code, while codeparametre in chroniques_analyses is compared directly.
    message.validate(codeRead) fold (
      valid = code => db.withConnection { implicit c =>
        Json.toJson(SQL"""select (select count(*) from qualitometres_points_operations_env where parametre::varchar = $code)
          + (select count(*) from chroniques_analyses where codeparametre = $code)
          + (select count(*) from qualitometres_operations_resultats where codeparametre::varchar = $code)""".as(scalar[Int].single)).toString()
      },
      invalid = error => jsonError("Bad json input : count delete parameter : " + error.toString, 400))

  /** Recomputes the actif flags as the sync job does, then deletes the parameters nothing uses. */
  def purge(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The message must carry a user to be accepted, but the value is not used.
    message.validate(userRead) fold (
      valid = _ => {
        purgeRunning.set(true)
        // updateActives is called before the delete so the delete judges rows on the flags just
        // recomputed; the delete itself runs inside the transaction.
        try db.withTransaction { implicit c =>
          job.updateActives()
          // The answer is the number of parameter rows deleted.
          Json.toJson(SQL"delete from analyses_parametres where actif = ${"0"}".executeUpdate()).toString()
        } finally purgeRunning.set(false)
      },
      invalid = error => jsonError("Bad json input : purge parameters : " + error.toString, 400))

  def purgeIsRunning(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(userRead) fold (
      valid = _ => Json.toJson(purgeRunning.get).toString(),
      invalid = error => jsonError("Bad json input : purge is running : " + error.toString, 400))

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The three updates run in one transaction and the answer is their summed row counts, e.g. 3 +
    // 1 + 0 = 4. Two of them cast the new code to integer; a replaceCode that is not a number
    // makes that cast fail, the exception aborts the transaction and none of the three updates is
    // kept.
    message.validate(replaceCodeRead) fold (
      valid = { case (code, replaceCode) => db.withTransaction { implicit c =>
        Json.toJson(
          SQL"update qualitometres_points_operations_env set parametre = $replaceCode::integer where parametre::varchar = $code".executeUpdate() +
          SQL"update chroniques_analyses set codeparametre = $replaceCode where codeparametre = $code".executeUpdate() +
          SQL"update qualitometres_operations_resultats set codeparametre = $replaceCode::integer where codeparametre::varchar = $code".executeUpdate()
        ).toString()
      }},
      invalid = error => jsonError("Bad json input : replace parameter : " + error.toString, 400))

  /** A CSV file: a header line naming the Sandre fields, then one parameter a line, fields separated by ';'. */
  def uploadCSV(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate[ParameterFile] fold (
      valid = file => {
        // Blank lines are dropped first, so the first non-blank line is the header. The -1 limit
        // keeps trailing empty fields, so "A;;" splits into three values rather than one, and
        // every value is trimmed.
        val lines = file.fileContent.linesIterator.filter(_.trim.nonEmpty).map(_.split(";", -1).map(_.trim).toSeq).toSeq
        // Each later line is zipped with the header, so values past the last header name are lost
        // and short lines lack the later fields; empty values are left out. Header
        // "CdParametre;NomParametre" with line "42;" gives {"CdParametre":"42"}, and a file
        // holding only a header yields no records.
        importRecords(lines.drop(1).map(values => JsObject(lines.head.zip(values).filter(_._2.nonEmpty).map(v => v._1 -> JsString(v._2)))), file)
      },
      invalid = error => jsonError("Bad json input : import parameters csv : " + error.toString, 400))

  /** A Sandre XML file: each Parametre element, read into JSON, is a record. */
  def uploadXML(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Text that is not well-formed XML answers 400 with the parser's message. The root is wrapped
    // in an object under its own label so that \\ finds Parametre at any depth, the root included.
    message.validate[ParameterFile] fold (
      valid = file => Try(XML.loadString(file.fileContent)).fold(
        error => jsonError("Bad xml input : import parameters xml : " + error.getMessage, 400),
        root => importRecords((Json.obj(root.label -> toJson(root)) \\ "Parametre").toSeq.flatMap {
          // Several Parametre elements under one parent come back as an array, which is flattened
          // so each element is one record; a lone element is kept as a single record.
          case JsArray(records) => records
          case record => Seq(record)
        }, file)),
      invalid = error => jsonError("Bad json input : import parameters xml : " + error.toString, 400))

  /** The elements that the parameter models read as a list, as parent/label. */
  private val lists = Set("ParChimiqueQuant/UniteReference", "ParPhysiqueQuant/UniteReference", "ParametreMicrobiologique/UniteReference",
    "ParametreMicrobiologique/MethodeAnalyse", "ParametrePhysique/MethodeCons", "ParametrePhysique/MethodePrlvt", "ParametrePhysique/MethodeAnalyse")

  /** An element with children becomes an object, a repeated child or one the models read as a list an array, a leaf its text. */
  private def toJson(node: Node): JsValue = node.child.collect { case e: Elem => e } match {
    // A node without child elements becomes its trimmed text, so its attributes are not kept; a
    // node with children keeps only those children and drops its own text.
    case Seq() => JsString(node.text.trim)
    // Children are grouped by label, so repeated elements join one array even when not adjacent,
    // and field order follows the grouping, not the document. Under ParametrePhysique, a single
    // MethodeAnalyse still becomes an array because "ParametrePhysique/MethodeAnalyse" is in
    // lists, while any other single child becomes a plain value.
    case children => JsObject(children.groupBy(_.label).map {
      case (label, Seq(one)) if !lists(s"${node.label}/$label") => label -> toJson(one)
      case (label, many) => label -> JsArray(many.map(toJson))
    })
  }

  /** Inserts the new parameters, updates the known ones when asked; returns how many were written. */
  private def importRecords(records: Seq[JsValue], file: ParameterFile): String =
    // One invalid record fails the whole sequence, so the file answers 400 and nothing is written.
    JsArray(records).validate(Reads.seq(ParametreSandre.writes)) fold (
      valid = parameters => db.withTransaction { implicit c =>
        // Each record is looked up by its CdParametre. Absent codes are inserted and counted by
        // the second value of insertWithConnection's result. Known codes are updated only when
        // insertOrUpdate is set, otherwise they count 0; three known codes with insertOrUpdate off
        // add 0. The summed count is the answer.
        val written = parameters.map(parameter => parameterDao.getWC(parameter.CdParametre) match {
          case None => job.insertWithConnection(parameter)._2
          case Some(_) if file.insertOrUpdate => job.updateWithConnection(parameter)
          case _ => 0
        }).sum
        // With actifAuto set, the flags are recomputed after the writes and inside the same
        // transaction block, so the new and updated parameters are taken into account.
        if (file.actifAuto) job.updateActives()
        Json.toJson(written).toString()
      },
      invalid = error => jsonError("Bad file input : import parameters : " + error.toString, 400))
}
