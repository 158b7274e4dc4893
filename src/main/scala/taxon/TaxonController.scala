/*
 * Answers taxon referential messages. Each handler that reads a body goes through Answer, so a
 * body that does not validate gets a 400 error text, and the other handlers call TaxonDao
 * directly. There are two file imports: CSV lines go through readLine and TaxonFileInput.toTaxon,
 * and Sandre XML goes through toJson and SandreTaxon.read. Both produce Taxon values and hand them
 * to save, which looks each code up and inserts or updates it.
 */
package taxon

import city.model.CityFile
import fr.aquasys.daeau.referentials.taxon.itf.TaxonDao
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import fr.aquasys.daeau.referentials.taxon.model.Taxon.readCode
import fr.aquasys.utils.DateUtil.{formatDate, formatFullDate}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import taxon.model.{SandreTaxon, TaxonFileInput}
import watermass.Answer

import javax.inject.{Inject, Singleton}
import scala.util.Try
import scala.xml.{Elem, Node, XML}

@Singleton
class TaxonController @Inject()(implicit taxonDao: TaxonDao) {
  /**
   * This is the body of replace. Both "code" and "replaceCode" must be present as strings, or the
   * answer is a 400.
   */
  val replaceCodeRead: Reads[(String, String)] = (
    (JsPath \ "code").read[String] and
    (JsPath \ "replaceCode").read[String]
    ) tupled

  /**
   * The body is ignored, and the DAO's full list is written as JSON.
   */
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(taxonDao.getAll).toString()

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, readCode, "get taxon")(code => Json.toJson(taxonDao.get(code)))

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Taxon.format, "create taxon")(taxon => JsNumber(taxonDao.insert(taxon)))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, Taxon.format, "update taxon")(taxon => JsNumber(taxonDao.update(taxon)))

  def getCountDelete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Answers with the DAO's count of uses of the code, which can be asked for before a delete.
    Answer(message, readCode, "count delete taxon")(code => JsNumber(taxonDao.countUses(code)))

  def replace(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, replaceCodeRead, "replace taxon") { case (code, replaceCode) => JsNumber(taxonDao.replace(code, replaceCode)) }

  def count(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    JsNumber(taxonDao.count).toString()

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, readCode, "delete taxon")(code => JsNumber(taxonDao.delete(code)))

  /**
   * A header line, then one taxon a line, its fields in TaxonFileInput's order and separated by ';'. A line that
   * does not read is left out.
   */
  def uploadCSV(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // drop(1) skips the header, and blank lines are skipped. Splitting with -1 keeps trailing
    // empty fields, so "a;b;;" yields four columns. readLine needs 19 columns, so a short line, an
    // unparsable number or a bad date throws inside Try, and that line is dropped without notice.
    Answer(message, CityFile.writes, "import taxons csv") { file =>
      save(file.fileContent.linesIterator.drop(1).filter(_.trim.nonEmpty)
        .flatMap(line => Try(TaxonFileInput.toTaxon(readLine(line.split(";", -1).map(_.trim)))).toOption).toSeq, file.insertOrUpdate)
    }

  /**
   * Columns are taken by position, and an empty trimmed column becomes None. Column 11 is the only
   * numeric column that is required: an empty value throws NumberFormatException and the line is
   * lost. Columns 3 and 4 pass through formatDate.
   */
  private def readLine(column: Array[String]): TaxonFileInput = {
    def opt(index: Int) = Some(column(index)).filter(_.nonEmpty)
    TaxonFileInput(column(0), column(1), opt(2), formatDate(opt(3)), formatDate(opt(4)), opt(5), opt(6), opt(7), opt(8), opt(9),
      opt(10).map(_.toDouble), column(11).toDouble, opt(12), opt(13), opt(14), opt(15), opt(16), opt(17), opt(18))
  }

  /**
   * Sandre taxon records (AppelTaxon elements), read into JSON and then through SandreTaxon.read.
   */
  def uploadXML(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, CityFile.writes, "import taxons xml") { file =>
      // \\ searches the converted JSON at any depth, and only its first AppelTaxon match is used.
      // A single AppelTaxon element is an object there, while repeated siblings form an array.
      // When nothing matches, an empty array is validated instead.
      val records = (toJson(XML.loadString(file.fileContent)) \\ "AppelTaxon").headOption.getOrElse(JsArray())
      // If validation fails, the list is Nil and nothing is saved. Integer codes become strings,
      // and theme and level codes become Doubles.
      save(records.validate(SandreTaxon.read).getOrElse(Nil).map(sandre => Taxon(sandre.CdAppelTaxon.toString,
        sandre.NomLatinAppelTaxon, sandre.StAppelTaxon, formatFullDate(sandre.DateCreationAppelTaxon),
        formatFullDate(sandre.DateMajAppelTaxon), sandre.AuteurAppelTaxon, sandre.RedacteurFicheAppelTaxon,
        bibliographicReference = sandre.RefBiblioAppelTaxon, comment = sandre.ComAppelTaxon,
        elementOf = sandre.AppelTaxonParent.flatMap(_.CdAppelTaxon).map(_.toString),
        theme = sandre.ThemeTaxonAppel.flatMap(_.CdThemeTaxon).map(_.toDouble),
        level = sandre.NiveauTaxonomique.flatMap(_.AbTax).map(_.toDouble))), file.insertOrUpdate)
    }

  /** The leaves that the Sandre taxon classes read as numbers. */
  private val numbers = Set("CdAppelTaxon", "CdThemeTaxon", "AbTax", "HierNiveauTaxonomique")

  /**
   * An element as JSON: its text (a number where the taxon classes read one), or an object of its child elements by
   * name, an array where a name repeats.
   */
  private def toJson(node: Node): JsValue = node.child.collect { case element: Elem => element } match {
    // A leaf named in numbers becomes a JsNumber when its trimmed text parses, so <AbTax> 3
    // </AbTax> gives 3. Text such as "n/a" stays a string, which a numeric read then rejects.
    case Seq() if numbers(node.label) => Try(JsNumber(BigDecimal(node.text.trim))).getOrElse(JsString(node.text.trim))
    case Seq() => JsString(node.text.trim)
    // Children that share a label collapse into one array, so two <AppelTaxon> under one parent
    // give "AppelTaxon":[…,…], while a lone child stays an object. Attributes are dropped, and so
    // is the text of any element that has element children.
    case children => JsObject(children.groupBy(_.label).map { case (label, nodes) =>
      label -> (if (nodes.size == 1) toJson(nodes.head) else JsArray(nodes.map(toJson)))
    })
  }

  /**
   * Inserts the new codes and, when insertOrUpdate is true, updates the known ones, keeping their active flag.
   */
  private def save(taxons: Seq[Taxon], insertOrUpdate: Boolean): JsValue = {
    // Each taxon is looked up by code before being written, and that lookup alone decides between
    // insert and update.
    val stored = taxons.map(taxon => taxon -> taxonDao.get(taxon.code))
    // Both counts are sums of the DAO results. An update copies the stored active flag, so an
    // import never changes it. With insertOrUpdate false, known codes are skipped and the result
    // is, for example, {"insert":2,"update":0}.
    Json.obj("insert" -> stored.collect { case (taxon, None) => taxonDao.insert(taxon) }.sum,
      "update" -> (if (insertOrUpdate) stored.collect { case (taxon, Some(known)) => taxonDao.update(taxon.copy(active = known.active)) }.sum else 0))
  }
}
