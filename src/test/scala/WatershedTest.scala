/*
 * Tests the watershed referential: WatershedModuleController's routes, which address rows by
 * numeric id, its CSV and XML imports, and JobSynchroWatershed, which reads a watershed list and a
 * sub-watershed list. The cleanup empties bassins_versants, removes the test station, clears the
 * referential's user and then inserts TWS-A named Old. Every test therefore starts from that
 * single row. table lists codes and names sorted, and stamped reads the user stored on
 * BASSINS_VERSANTS.
 */
import anorm.SqlParser._
import anorm._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting._
import fr.aquasys.rabbitmq.domain.JobInput
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}
import play.api.libs.json.{JsValue, Json}
import support.{JobLogs, TestApp}
import synchro.JobSynchroWatershed

class WatershedTest {
  private lazy val module = TestApp.inject[WatershedModuleController]
  private lazy val job = TestApp.inject[JobSynchroWatershed]
  private def call(key: String, body: JsValue) = TestApp.routeJson(module, key, body)
  private def id(id: Int) = Json.obj("id" -> id)
  private def names(key: String, body: JsValue) = (call(key, body) \\ "name").map(_.as[String])
  private def one(key: String, body: JsValue) = assertEquals(Json.toJson(1), call(key, body))
  private def run(id: Long, filters: String*) = { job.execute(SYNCHROJOB_BASSINDCE, JobInput(id, Some(filters), Some("admin"))); JobLogs.of(id) }
  private def table = TestApp.sql { implicit c => SQL"select code, nom from bassins_versants".as((str(1) ~ str(2)).map(flatten).*).sorted }
  private def stamped = TestApp.sql { implicit c => SQL"select utilisateur from referentiels_sandre where code = ${"BASSINS_VERSANTS"}".as(scalar[String].singleOpt) }

  @BeforeEach @AfterEach def clean(): Unit = TestApp.sql { implicit c =>
    SQL"delete from bassins_versants".executeUpdate()
    SQL"delete from stations where code = ${"TWS-S1"}".executeUpdate()
    SQL"update referentiels_sandre set utilisateur = null where code = ${"BASSINS_VERSANTS"}".executeUpdate()
    SQL"insert into bassins_versants(code, nom) values (${"TWS-A"}, ${"Old"})".executeUpdate()
  }

  @Test def routesAndBadBodies(): Unit = {
    one(WATERSHED_CREATE, Json.obj("code" -> "TWS-B", "name" -> "Loire"))
    assertEquals(Json.toJson(2), call(WATERSHED_COUNT, Json.obj()))
    // Takes the two ids in the order ALL_READ lists them; the lines after show that a is TWS-A's
    // id and b is TWS-B's.
    val Seq(a, b) = (call(WATERSHED_ALL_READ, Json.obj()) \\ "id").map(_.as[Int]).toSeq
    val artois = id(a) ++ Json.obj("code" -> "TWS-A", "name" -> "Artois")
    one(WATERSHED_UPDATE, artois)
    assertEquals(artois, call(WATERSHED_READ, id(a)))
    assertEquals(Seq("Artois", "Loire"), names(WATERSHED_ALL_READ, Json.obj()))
    // The public search matches loi against Loire whatever the case.
    assertEquals(Seq("Loire"), names(WATERSHED_PUBLIC_ALL_READ, Json.obj("searchValue" -> "loi")))

    TestApp.sql { implicit c => SQL"insert into stations(code, nom, idbassinversant) values (${"TWS-S1"}, ${"Well"}, $a)".executeUpdate() }
    assertEquals(Seq("Well"), names(WATERSHED_STATIONS_READ, id(a)))
    // The station linked to id a is the one row counted.
    one(WATERSHED_COUNT_DELETE, id(a))
    // TWS-B, which no station uses, is purged, and TWS-A stays.
    one(WATERSHED_PURGE, Json.obj())
    assertEquals(Seq(("TWS-A", "Artois")), table)
    one(WATERSHED_REPLACE, id(a) ++ Json.obj("replaceId" -> b))
    one(WATERSHED_DELETE, id(a))
    // The bad bodies have no id to read, a numeric code to create, no replaceId, and no file
    // content to import.
    Seq(WATERSHED_READ -> Json.obj(), WATERSHED_CREATE -> Json.obj("code" -> 5), WATERSHED_REPLACE -> id(1),
      WATERSHED_IMPORT_CSV -> Json.obj("insertOrUpdate" -> true)).foreach { case (key, body) => assertEquals(400, (call(key, body) \ "code").as[Int], key) }
  }

  @Test def importsInsertAndUpdateOnlyWithTheFlag(): Unit = {
    // The header line is skipped and the quotes around fields are dropped, as the plain TWS-B and
    // Loire in the table show.
    val csv = "CdEuBassinDCE;NomBassinDCE\nTWS-A;Artois\n\"TWS-B\";\"Loire\"\n"
    // Without the flag, TWS-A stays Old and only TWS-B is inserted.
    one(WATERSHED_IMPORT_CSV, Json.obj("fileContent" -> csv, "insertOrUpdate" -> false))
    val xml = """<Referentiel><BassinDCE><CdEuBassinDCE>TWS-A</CdEuBassinDCE><NomBassinDCE>Artois-Picardie</NomBassinDCE></BassinDCE>
      <SsBassinDCEAdmin><CdEuSsBassinDCEAdmin>TWS-C</CdEuSsBassinDCEAdmin><NomSsBassinDCEAdmin>Somme</NomSsBassinDCEAdmin></SsBassinDCEAdmin></Referentiel>"""
    // With the flag, TWS-A is renamed and the SsBassinDCEAdmin element adds TWS-C: one update and
    // one insert, answered as 2.
    assertEquals(Json.toJson(2), call(WATERSHED_IMPORT_XML, Json.obj("fileContent" -> xml, "insertOrUpdate" -> true)))
    assertEquals(Seq(("TWS-A", "Artois-Picardie"), ("TWS-B", "Loire"), ("TWS-C", "Somme")), table)
  }

  /**
   * Serves the given watershed list together with a fixed sub-watershed list that holds TWS-C.
   */
  private def serveRecords(watersheds: String) = TestApp.serve("data/referential/allwatershed" -> watersheds,
    "data/referential/allsswatershed" -> """[{"CdEuSsBassinDCEAdmin":"TWS-C","NomSsBassinDCEAdmin":"Somme"}]""")

  private val artoisLoire = """[{"CdEuBassinDCE":"TWS-A","NomBassinDCE":"Artois"},{"CdEuBassinDCE":"TWS-B","NomBassinDCE":"Loire"}]"""

  @Test def jobWritesWatershedsThenSubWatersheds(): Unit = {
    serveRecords(artoisLoire)
    // TWS-A is updated, while TWS-B and the sub-watershed TWS-C are inserted.
    assertTrue(run(612001, """{"insertAllDataBanq":true}""").contains((JobState.SUCCESS, "Sync finished with 1 updates and 2 inserts.")))
    assertEquals(Seq(("TWS-A", "Artois"), ("TWS-B", "Loire"), ("TWS-C", "Somme")), table)
    assertEquals(Some("admin"), stamped)
  }

  @Test def codelessWatershedAbortsJobAndNoFlagOnlyUpdates(): Unit = {
    serveRecords("""[{"CdEuBassinDCE":"TWS-A","NomBassinDCE":"Renamed"},{"NomBassinDCE":"No code"}]""")
    // The second record has no code, so the job logs the error and ends.
    assertTrue(run(612003, """{"insertAllDataBanq":true}""").contains((JobState.ERROR, "Error during job : None.get")))
    // Nothing was written, not even the rename of TWS-A that came first, and the referential was
    // not stamped.
    assertEquals((Seq(("TWS-A", "Old")), None), (table, stamped))
    serveRecords(artoisLoire)
    // Without the flag, TWS-A is updated and neither TWS-B nor TWS-C is inserted.
    assertTrue(run(612002).contains((JobState.SUCCESS, "Sync finished with 1 updates and 0 inserts.")))
    assertEquals(Seq(("TWS-A", "Artois")), table)
  }
}
