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
  private def run(id: Long, filters: String*) = { job.execute(SYNCHROJOB_WATERMASS, JobInput(id, Some(filters), Some("admin"))); JobLogs.of(id) }
  private def served(codes: String*) = TestApp.serve(codes.map(code => "data/referential/watermass/" + code ->
    Json.obj("CdMasseDEau" -> code, "CdEuMasseDEau" -> ("EU" + code), "NomMasseDEau" -> ("New " + code), "DateCreationMasseDEau" -> "2020-01-02").toString): _*)
  private def stored(codes: String*) = codes.foreach(code => TestApp.sql { implicit c => SQL"insert into masses_eaux(code_me, libelle) values ($code, ${"Old"})".executeUpdate() })
  private def table = TestApp.sql { implicit c => SQL"select code_me, libelle from masses_eaux order by code_me".as((SqlParser.str(1) ~ SqlParser.str(2)).map(SqlParser.flatten).*).sorted }

  @BeforeEach @AfterEach def clean(): Unit = TestApp.sql { implicit c =>
    SQL"delete from masses_eaux".executeUpdate()
    SQL"delete from masses_eaux_etats".executeUpdate()
    SQL"delete from stations where code = ${"TWM-S1"}".executeUpdate()
    SQL"update referentiels_sandre set statut = null, utilisateur = null where code = ${"MASSES_EAUX"}".executeUpdate()
  }

  @Test def routesWalkTheReferential(): Unit = {
    assertEquals(Json.toJson(1), call(WATERMASS_CREATE, Json.obj("code" -> "TWM1", "label" -> "One")))
    assertEquals(Json.toJson(1), call(WATERMASS_CREATE, Json.obj("code" -> "TWM2", "label" -> "Two")))
    assertEquals(Json.toJson(2), call(WATERMASS_COUNT, Json.obj()))
    assertEquals(Json.toJson(1), call(WATERMASS_UPDATE, Json.obj("code" -> "TWM1", "label" -> "Uno", "europeanCode" -> "FR1")))
    assertEquals(Json.obj("code" -> "TWM1", "europeanCode" -> "FR1", "label" -> "Uno"), call(WATERMASS_READ, Json.obj("code" -> "TWM1")))
    assertEquals(Seq("Uno", "Two"), (call(WATERMASS_ALL_READ, Json.obj()) \\ "label").map(_.as[String]))

    val state = Json.obj("code" -> "TWM1", "stateType" -> "chemical", "state" -> "poor")
    assertEquals(Json.toJson(1), call(WATERMASS_STATES_CREATE, state ++ Json.obj("state" -> "good")))
    assertEquals(Json.toJson(1), call(WATERMASS_STATES_UPDATE, state))
    assertEquals(Json.arr(state), call(WATERMASS_STATES_READ, Json.obj("code" -> "TWM1")))
    assertEquals(Json.toJson(1), call(WATERMASS_STATES_DELETE, Json.obj("code" -> "TWM1", "stateType" -> "chemical")))
    assertEquals(Json.arr(), call(WATERMASS_STATES_READ, Json.obj("code" -> "TWM1")))

    TestApp.sql { implicit c => SQL"insert into stations(code, nom, codemasseeau) values (${"TWM-S1"}, ${"Well"}, ${"TWM1"})".executeUpdate() }
    assertEquals(Seq("Well"), (call(WATERMASS_STATIONS_READ, Json.obj("code" -> "TWM1")) \\ "name").map(_.as[String]))
    assertEquals(Json.toJson(1), call(WATERMASS_COUNT_DELETE, Json.obj("code" -> "TWM1")))
    assertEquals(Json.toJson(1), call(WATERMASS_PURGE, Json.obj()))
    assertEquals(Seq(("TWM1", "Uno")), table)
    assertEquals(Json.toJson(1), call(WATERMASS_REPLACE, Json.obj("code" -> "TWM1", "replaceCode" -> "TWM2")))
    assertEquals(Json.toJson(1), call(WATERMASS_COUNT_DELETE, Json.obj("code" -> "TWM2")))
    assertEquals(Json.toJson(1), call(WATERMASS_DELETE, Json.obj("code" -> "TWM1")))
    assertEquals(Json.arr(), call(WATERMASS_ALL_READ, Json.obj()))
  }

  @Test def malformedBodiesAreAnswered400(): Unit = Seq(WATERMASS_READ -> Json.obj(), WATERMASS_CREATE -> Json.obj("label" -> "x"),
    WATERMASS_REPLACE -> Json.obj("code" -> "TWM1"), WATERMASS_STATES_DELETE -> Json.obj("code" -> "TWM1"))
    .foreach { case (key, body) => assertEquals(400, (call(key, body) \ "code").as[Int], key) }

  @Test def jobUpdatesEachStoredWatermass(): Unit = {
    stored("TWM1", "TWM2")
    served("TWM1", "TWM2")
    val logs = run(611001)
    assertTrue(logs.contains((JobState.INFO, "2 watermass fetched, begin sync...")), logs.toString)
    assertTrue(logs.contains((JobState.SUCCESS, "Sync finished with 2 updates and 0 inserts.")), logs.toString)
    assertEquals(Seq(("TWM1", "New TWM1"), ("TWM2", "New TWM2")), table)
    assertEquals(Seq(("2", "admin")), TestApp.sql { implicit c => SQL"select statut, utilisateur from referentiels_sandre where code = ${"MASSES_EAUX"}"
      .as((SqlParser.str(1) ~ SqlParser.str(2)).map(SqlParser.flatten).*) })
  }

  @Test def jobInsertsOnlyWithTheFlagAndSkipsCodesAnswered404(): Unit = {
    // twm3 is asked for as TWM3, which is not stored; TWM4 is answered 404.
    stored("TWM1", "twm3", "TWM4")
    served("TWM1", "TWM3")
    assertTrue(run(611002).contains((JobState.SUCCESS, "Sync finished with 1 updates and 0 inserts.")))
    assertTrue(run(611003, """{"insertAllDataBanq":true}""").contains((JobState.SUCCESS, "Sync finished with 1 updates and 1 inserts.")))
    assertEquals(Seq(("TWM1", "New TWM1"), ("TWM3", "New TWM3"), ("TWM4", "Old"), ("twm3", "Old")), table)
  }
}
