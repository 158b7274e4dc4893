/*
 * Tests the water-mass referential: the routes of WatermassModuleController, including its states
 * and stations, and the JobSynchroWatermass job. The helpers hide the plumbing: one asserts an
 * answer of 1, served serves one JSON record per code under its own path, stored inserts rows
 * named Old, and run executes the job with the given filters and returns that execution's log
 * lines. Before and after each test, the cleanup empties both tables, removes the test station and
 * clears the MASSES_EAUX status.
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
import synchro.JobSynchroWatermass

class WatermassTest {
  private lazy val module = TestApp.inject[WatermassModuleController]
  private lazy val job = TestApp.inject[JobSynchroWatermass]
  private def call(key: String, body: JsValue) = TestApp.routeJson(module, key, body)
  private def one(key: String, body: JsValue) = assertEquals(Json.toJson(1), call(key, body))
  private def code(code: String) = Json.obj("code" -> code)
  private def run(id: Long, filters: String*) = { job.execute(SYNCHROJOB_WATERMASS, JobInput(id, Some(filters), Some("admin"))); JobLogs.of(id) }
  private def served(codes: String*) = TestApp.serve(codes.map(code => "data/referential/watermass/" + code ->
    Json.obj("CdMasseDEau" -> code, "NomMasseDEau" -> ("New " + code), "DateCreationMasseDEau" -> "2020-01-02").toString): _*)
  private def stored(codes: String*) = codes.foreach(code => TestApp.sql { implicit c => SQL"insert into masses_eaux(code_me, libelle) values ($code, ${"Old"})".executeUpdate() })
  /**
   * The rows are sorted as strings, so uppercase codes come before lowercase ones.
   */
  private def rows(sql: SimpleSql[Row]) = TestApp.sql { implicit c => sql.as((str(1) ~ str(2)).map(flatten).*).sorted }
  private def table = rows(SQL"select code_me, libelle from masses_eaux")

  @BeforeEach @AfterEach def clean(): Unit = TestApp.sql { implicit c =>
    SQL"delete from masses_eaux".executeUpdate()
    SQL"delete from masses_eaux_etats".executeUpdate()
    SQL"delete from stations where code = ${"TWM-S1"}".executeUpdate()
    SQL"update referentiels_sandre set statut = null where code = ${"MASSES_EAUX"}".executeUpdate()
  }

  @Test def routesAndBadBodies(): Unit = {
    one(WATERMASS_CREATE, code("TWM1") ++ Json.obj("label" -> "One"))
    one(WATERMASS_CREATE, code("TWM2") ++ Json.obj("label" -> "Two"))
    assertEquals(Json.toJson(2), call(WATERMASS_COUNT, Json.obj()))
    one(WATERMASS_UPDATE, code("TWM1") ++ Json.obj("label" -> "Uno", "europeanCode" -> "FR1"))
    // The read answer holds only the fields that were set, so it can be compared as a whole
    // object.
    assertEquals(code("TWM1") ++ Json.obj("europeanCode" -> "FR1", "label" -> "Uno"), call(WATERMASS_READ, code("TWM1")))
    assertEquals(Seq("Uno", "Two"), (call(WATERMASS_ALL_READ, Json.obj()) \\ "label").map(_.as[String]))

    val state = code("TWM1") ++ Json.obj("stateType" -> "chemical", "state" -> "poor")
    // The state is created as good and then updated to poor for the same stateType; the read
    // returns only the updated state.
    one(WATERMASS_STATES_CREATE, state ++ Json.obj("state" -> "good"))
    one(WATERMASS_STATES_UPDATE, state)
    assertEquals(Json.arr(state), call(WATERMASS_STATES_READ, code("TWM1")))
    one(WATERMASS_STATES_DELETE, code("TWM1") ++ Json.obj("stateType" -> "chemical"))

    TestApp.sql { implicit c => SQL"insert into stations(code, nom, codemasseeau) values (${"TWM-S1"}, ${"Well"}, ${"TWM1"})".executeUpdate() }
    assertEquals(Seq("Well"), (call(WATERMASS_STATIONS_READ, code("TWM1")) \\ "name").map(_.as[String]))
    // The station inserted above is the single row counted for TWM1.
    one(WATERMASS_COUNT_DELETE, code("TWM1"))
    // TWM2, which nothing references, is purged while TWM1 stays.
    one(WATERMASS_PURGE, Json.obj())
    assertEquals(Seq(("TWM1", "Uno")), table)
    // Answers 1, the single station that references TWM1.
    one(WATERMASS_REPLACE, code("TWM1") ++ Json.obj("replaceCode" -> "TWM2"))
    one(WATERMASS_DELETE, code("TWM1"))
    // Each body lacks what its route needs: a code to read, a code to create, the replaceCode, or
    // the stateType to delete.
    Seq(WATERMASS_READ -> Json.obj(), WATERMASS_CREATE -> Json.obj("label" -> "x"),
      WATERMASS_REPLACE -> code("TWM1"), WATERMASS_STATES_DELETE -> code("TWM1"))
      .foreach { case (key, body) => assertEquals(400, (call(key, body) \ "code").as[Int], key) }
  }

  @Test def jobUpdatesEachStoredWatermass(): Unit = {
    stored("TWM1", "TWM2")
    served("TWM1", "TWM2")
    // Each stored code is fetched from its own path, so two stored codes give two fetched records
    // and two updates.
    assertTrue(run(611001).containsSlice(Seq((JobState.INFO, "2 watermass fetched, begin sync..."), (JobState.SUCCESS, "Sync finished with 2 updates and 0 inserts."))))
    assertEquals(Seq(("TWM1", "New TWM1"), ("TWM2", "New TWM2")), table)
    // The job stamps MASSES_EAUX with status 2 and the admin user.
    assertEquals(Seq(("2", "admin")), rows(SQL"select statut, utilisateur from referentiels_sandre where code = ${"MASSES_EAUX"}"))
  }

  @Test def jobInsertsOnlyWithFlagAndSkips404(): Unit = {
    // twm3 is asked as TWM3; TWM4 gets a 404.
    stored("TWM1", "twm3", "TWM4")
    served("TWM1", "TWM3")
    // Without the flag, the fetched TWM3 matches no stored code, so only TWM1 is updated.
    assertTrue(run(611002).contains((JobState.SUCCESS, "Sync finished with 1 updates and 0 inserts.")))
    assertTrue(run(611003, """{"insertAllDataBanq":true}""").contains((JobState.SUCCESS, "Sync finished with 1 updates and 1 inserts.")))
    // twm3 and TWM4 keep the name Old; the fetched TWM3 became a new row instead of updating twm3.
    assertEquals(Seq(("TWM1", "New TWM1"), ("TWM3", "New TWM3"), ("TWM4", "Old"), ("twm3", "Old")), table)
  }
}
