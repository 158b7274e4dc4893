/*
 * Exercises the taxon referential against the database: each test drives the module controller's
 * routes with JSON bodies and checks both the answers and the rows read back with Taxon.parser.
 * The route test walks create, update, read, count, replace and delete. The import tests feed CSV
 * and XML file contents, with and without the insertOrUpdate flag. The sync test serves two JSON
 * pages, runs JobSynchroTaxon twice and checks its logs, its broadcast and the TAXONS stamp.
 */
import anorm._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting._
import fr.aquasys.rabbitmq.api.constant.SSERouting
import fr.aquasys.rabbitmq.domain.JobInput
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}
import play.api.libs.json.{JsNull, JsValue, Json}
import support.{Broadcasts, JobLogs, TestApp}
import synchro.JobSynchroTaxon

class TaxonTest {
  private val module = TestApp.inject[TaxonModuleController]
  /**
   * Runs the handler that the controller's route table binds to key, as the admin user, and parses
   * its string answer as JSON.
   */
  private def call(key: String, body: JsValue) = TestApp.routeJson(module, key, body)
  private def code(value: String) = Json.obj("code" -> value)
  private def counts(insert: Int, update: Int) = Json.obj("insert" -> insert, "update" -> update)
  private def stored = TestApp.sql { implicit c => SQL"select * from taxons order by codetaxon".as(Taxon.parser.*) }

  /**
   * Runs both before and after each test. It clears the taxons, the list rows pointing at a taxon,
   * and the TAXONS status and user, so the values the sync test reads back can only come from the
   * job.
   */
  @BeforeEach @AfterEach def rows(): Unit = TestApp.sql { implicit c =>
    SQL"delete from taxons".executeUpdate()
    SQL"delete from qualitometres_listes where codetaxon is not null".executeUpdate()
    SQL"update referentiels_sandre set statut = null, utilisateur = null where code = 'TAXONS'".executeUpdate()
  }

  @Test def routesWalkTheTaxons(): Unit = {
    val taxon = Json.obj("code" -> "9901", "latinName" -> "Salmo trutta", "theme" -> 4)
    assertEquals(Json.toJson(1), call(TAXON_CREATE, taxon))
    assertEquals(Json.toJson(1), call(TAXON_CREATE, code("9902")))
    assertEquals(Json.toJson(1), call(TAXON_UPDATE, taxon ++ Json.obj("latinName" -> "Salmo salar")))
    assertEquals("Salmo salar", (call(TAXON_READ, code("9901")) \ "latinName").as[String])
    assertEquals(Seq("9901", "9902"), (call(TAXON_ALL_READ, Json.obj()) \\ "code").map(_.as[String]))
    assertEquals(Json.toJson(2), call(TAXON_COUNT, Json.obj()))
    TestApp.sql { implicit c => SQL"insert into qualitometres_listes(codetaxon) values ('9901'), ('9901')".executeUpdate() }
    // The two rows just inserted both point at 9901, hence 2.
    assertEquals(Json.toJson(2), call(TAXON_COUNT_DELETE, code("9901")))
    // Replace answers the 2 references it moved to 9902, and the next line confirms the move.
    assertEquals(Json.toJson(2), call(TAXON_REPLACE, Json.obj("code" -> "9901", "replaceCode" -> "9902")))
    assertEquals(Seq(Json.toJson(0), Json.toJson(2)), Seq("9901", "9902").map(c => call(TAXON_COUNT_DELETE, code(c))))
    assertEquals(Json.toJson(1), call(TAXON_DELETE, code("9901")))
    assertEquals(JsNull, call(TAXON_READ, code("9901")))
  }

  private def csv(insertOrUpdate: Boolean, lines: String*) = Json.obj("insertOrUpdate" -> insertOrUpdate, "fileContent" -> ("header\n" + lines.mkString("\n")))
  /**
   * Builds a 19-field line: code, Latin name, status and creation date first, then the level in
   * field 11, the theme in field 12 and the value W last.
   */
  private def line(code: String, name: String, theme: String) = Seq(code, name, "Validé", "2020-01-02", "", "", "", "", "", "", "3", theme, "", "", "", "", "", "", "W").mkString(";")

  @Test def csvImportInsertsNewCodesAndUpdatesOnlyWithTheFlag(): Unit = {
    // A line too short or with a theme that is no number is left out.
    assertEquals(counts(2, 0), call(TAXON_IMPORT_CSV, csv(false, line("9901", "A", "4"), line("9902", "B", "4"), "9903;short", line("9904", "C", "x"))))
    // Without the flag, an existing code is left as it is, even when the line gives it a new name
    // and theme.
    assertEquals(counts(0, 0), call(TAXON_IMPORT_CSV, csv(false, line("9901", "A2", "5"))))
    // With the flag, 9901 is updated and 9905 inserted in the same call.
    assertEquals(counts(1, 1), call(TAXON_IMPORT_CSV, csv(true, line("9901", "A2", "5"), line("9905", "E", "4"))))
    assertEquals(Seq("9901", "9902", "9905"), stored.map(_.code))
    val first = stored.head
    // The status keeps the CSV's word Validé as given, while the sync below stores 2 for it.
    assertEquals((Some("A2"), Some(5.0), Some(3.0), Some("W"), Some("Validé")), (first.latinName, first.theme, first.level, first.worms, first.status))
    assertEquals("2020-01-02", first.creationDate.get.toString("yyyy-MM-dd"))
  }

  private def xml(insertOrUpdate: Boolean, records: String*) = Json.obj("insertOrUpdate" -> insertOrUpdate,
    "fileContent" -> s"<REFERENTIELS><Referentiel>${records.mkString}</Referentiel></REFERENTIELS>")
  /**
   * Builds one AppelTaxon whose parent code, taxonomic level and theme are stored as elementOf,
   * level and theme.
   */
  private def record(code: Int, name: String) = s"<AppelTaxon><CdAppelTaxon>$code</CdAppelTaxon><NomLatinAppelTaxon>$name</NomLatinAppelTaxon>" +
    "<StAppelTaxon>Validé</StAppelTaxon><DateCreationAppelTaxon>2019-05-06</DateCreationAppelTaxon><AppelTaxonParent><CdAppelTaxon>9900</CdAppelTaxon>" +
    "</AppelTaxonParent><NiveauTaxonomique><AbTax>5</AbTax></NiveauTaxonomique><ThemeTaxonAppel><CdThemeTaxon>4</CdThemeTaxon></ThemeTaxonAppel></AppelTaxon>"

  @Test def xmlImportReadsOneRecordOrMany(): Unit = {
    // A text field of digits stays text.
    val commented = record(9902, "B").replace("</AppelTaxon>", "<ComAppelTaxon>2019</ComAppelTaxon></AppelTaxon>")
    // Two records sit in one Referentiel here, while the later calls pass a single record, so both
    // shapes must parse.
    assertEquals(counts(2, 0), call(TAXON_IMPORT_XML, xml(false, record(9901, "A"), commented)))
    assertEquals(counts(0, 0), call(TAXON_IMPORT_XML, xml(false, record(9901, "A2"))))
    assertEquals(counts(0, 1), call(TAXON_IMPORT_XML, xml(true, record(9901, "A2"))))
    val first = stored.head
    assertEquals(("9901", Some("A2"), Some("Validé"), Some("9900"), Some(5.0), Some(4.0)),
      (first.code, first.latinName, first.status, first.elementOf, first.level, first.theme))
    assertEquals("2019-05-06", first.creationDate.get.toString("yyyy-MM-dd"))
    assertEquals(Some("2019"), stored(1).comment)
  }

  /**
   * Builds one served page, in which each Taxon has the latin name T plus its code and the status
   * Validé.
   */
  private def page(codes: Int*) = Json.toJson(codes.map(code => Taxon(code.toString, Some("T" + code), Some("Validé")))).toString

  @Test def syncPagesThroughTheTaxonsAndSkipsFailingPages(): Unit = {
    TestApp.serve("data/referential/taxons/0" -> page(9901, 9902), "data/referential/taxons/10000" -> page(9903))
    TestApp.sql { implicit c =>
      SQL"insert into taxons(codetaxon, latinname, actif) values ('9901', 'old', '1')".executeUpdate()
      SQL"insert into qualitometres_listes(codetaxon) values ('9902')".executeUpdate()
    }
    val job = TestApp.inject[JobSynchroTaxon]
    // With insertAllDataBanq false, only the already stored 9901 is written and the other fetched
    // codes are skipped.
    job.execute(SYNCHROJOB_TAXON, JobInput(9101, Some(Seq("""{"insertAllDataBanq":false}""")), Some("admin")))
    assertTrue(JobLogs.of(9101).contains((JobState.SUCCESS, "Sync finished with 1 updates and 0 inserts.")))
    // With the flag, 9901 is updated again and 9902 and 9903 are inserted.
    job.execute(SYNCHROJOB_TAXON, JobInput(9102, Some(Seq("""{"insertAllDataBanq":true}""")), Some("admin")))
    val logs = JobLogs.of(9102)
    assertTrue(logs.contains((JobState.INFO, "3 taxons fetched, begin sync...")))
    assertTrue(logs.contains((JobState.SUCCESS, "Sync finished with 1 updates and 2 inserts.")))
    // Offset 5000 and those past 10000 have no page: each is logged and skipped.
    assertEquals(19, logs.count(_._1 == JobState.ERROR))
    // Active is 1 only for 9902, the one code referenced in qualitometres_listes.
    assertEquals(Seq(("9901", "T9901", "2", "0"), ("9902", "T9902", "2", "1"), ("9903", "T9903", "2", "0")),
      stored.map(t => (t.code, t.latinName.get, t.status.get, t.active.get)))
    assertTrue(Broadcasts.sent.contains(SSERouting.SSE_TAXON_REFRESH))
    assertEquals(("2", "admin"), TestApp.sql { implicit c =>
      SQL"select statut, utilisateur from referentiels_sandre where code = 'TAXONS'".as((SqlParser.str(1) ~ SqlParser.str(2)).map(SqlParser.flatten).single)
    })
  }

  @Test def malformedBodyIsAnswered400(): Unit =
    // Each body lacks a field its route needs: a code, the replaceCode, the insertOrUpdate flag or
    // the file content.
    Seq(TAXON_READ -> Json.obj(), TAXON_CREATE -> Json.obj("latinName" -> "A"), TAXON_REPLACE -> code("9901"),
      TAXON_IMPORT_CSV -> Json.obj("fileContent" -> "header"), TAXON_IMPORT_XML -> Json.obj("insertOrUpdate" -> true))
      .foreach { case (key, body) => assertEquals(400, (call(key, body) \ "code").as[Int]) }
}
