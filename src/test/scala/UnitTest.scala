/*
 * Tests the unit referential through UnitModuleController's routes and through JobSynchroUnit. The
 * cleanup runs before and after each test but touches only units 9001 and 9002 and the rows
 * pointing at them. Other units may therefore exist, so the route test measures counts against the
 * starting count. The job tests serve one JSON list of two units, run the job with and without
 * insertAllDataBanq, and compare the rows and log lines it leaves.
 */
import anorm._
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting._
import fr.aquasys.rabbitmq.domain.JobInput
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}
import play.api.libs.json.{JsValue, Json}
import support.{Broadcasts, JobLogs, TestApp}
import synchro.JobSynchroUnit

class UnitTest {
  private lazy val units = TestApp.inject[UnitModuleController]
  private def call(key: String, body: JsValue) = TestApp.routeJson(units, key, body)
  /**
   * 9001 is Validé and has a creation date, while 9002 is Gelé and has none; the job stores them
   * with status 2 and 3.
   */
  private val served = """[{"code":"9001","label":"Gram","symbol":"g","state":"Validé","creationDate":"2020-01-02"},
    {"code":"9002","label":"Litre","symbol":"L","state":"Gelé"}]"""

  @BeforeEach @AfterEach def clean(): scala.Unit = TestApp.sql { implicit c =>
    SQL"delete from analyses_unites where code in ('9001', '9002')".executeUpdate()
    SQL"delete from chroniques_analyses where codeunite in ('9001', '9002')".executeUpdate()
    SQL"delete from qualitometres_listes where codeunite in (9001, 9002)".executeUpdate()
  }

  private def rows = TestApp.sql { implicit c =>
    // coalesce turns a null status or active flag into '-' so that str can read every column.
    SQL"select code, nom, coalesce(statut, '-'), coalesce(actif, '-') from analyses_unites where code in ('9001', '9002') order by code"
      .as((SqlParser.str(1) ~ SqlParser.str(2) ~ SqlParser.str(3) ~ SqlParser.str(4)).map(SqlParser.flatten).*)
  }

  @Test def unitRoutes(): scala.Unit = {
    val count = call(UNIT_COUNT, Json.obj()).as[Int]
    assertEquals(Json.toJson(1), call(UNIT_CREATE, Json.obj("code" -> "9001", "name" -> "Gram", "status" -> "2")))
    assertEquals(Json.toJson(1), call(UNIT_CREATE, Json.obj("code" -> "9002", "name" -> "Litre")))
    assertEquals(count + 2, call(UNIT_COUNT, Json.obj()).as[Int])
    assertEquals(Json.toJson(1), call(UNIT_UPDATE, Json.obj("code" -> "9001", "name" -> "Gramme", "symbol" -> "g")))
    assertEquals("Gramme", (call(UNIT_READ, Json.obj("code" -> "9001")) \ "name").as[String])
    assertTrue((call(UNIT_ALL_READ, Json.obj()) \\ "code").contains(Json.toJson("9002")))
    TestApp.sql { implicit c => SQL"insert into chroniques_analyses(codeunite) values ('9001')".executeUpdate()
      SQL"insert into qualitometres_listes(codeunite) values (9001)".executeUpdate() }
    // One chroniques_analyses row and one qualitometres_listes row reference 9001, and the count
    // adds both.
    assertEquals(Json.toJson(2), call(UNIT_COUNT_DELETE, Json.obj("code" -> "9001")))
    assertEquals(Json.toJson(2), call(UNIT_REPLACE, Json.obj("code" -> "9001", "replaceCode" -> "9002")))
    assertEquals(Json.toJson(0), call(UNIT_COUNT_DELETE, Json.obj("code" -> "9001")))
    // 9002 is used now, 9001 is not: the purge deletes 9001 only.
    assertTrue(call(UNIT_PURGE, Json.obj()).as[Int] >= 1)
    assertEquals(Seq("9002"), rows.map(_._1))
    assertEquals(Json.toJson(1), call(UNIT_DELETE, Json.obj("code" -> "9002")))
    assertEquals(Json.toJson(None: Option[String]), call(UNIT_READ, Json.obj("code" -> "9002")))
  }

  /**
   * A body holding only a name lacks the code that each of these routes reads; the key is passed
   * as the failure message.
   */
  @Test def malformedBodyIsAnswered400(): scala.Unit = Seq(UNIT_READ, UNIT_CREATE, UNIT_UPDATE, UNIT_DELETE, UNIT_COUNT_DELETE, UNIT_REPLACE)
    .foreach(key => assertEquals(400, (call(key, Json.obj("name" -> "x")) \ "code").as[Int], key))

  @Test def jobInsertsAndUpdates(): scala.Unit = {
    TestApp.serve("data/referential/unites" -> served)
    TestApp.sql { implicit c => SQL"insert into analyses_unites(code, nom) values ('9001', 'Old')".executeUpdate()
      SQL"insert into chroniques_analyses(codeunite) values ('9002')".executeUpdate() }
    // 9001 is already stored as Old and gets updated; 9002 is new and is inserted because the flag
    // is true.
    TestApp.inject[JobSynchroUnit].execute(SYNCHROJOB_UNITE, JobInput(801, Some(Seq("""{"insertAllDataBanq":true}""")), Some("admin")))
    assertTrue(JobLogs.of(801).contains(("success", "Sync finished with 1 updates and 1 inserts.")), JobLogs.of(801).toString)
    // Active is 1 only for 9002, the unit with a chroniques_analyses row.
    assertEquals(Seq(("9001", "Gram", "2", "0"), ("9002", "Litre", "3", "1")), rows)
    assertTrue(Broadcasts.sent.contains("SSE_UNIT_REFRESH"))
    assertEquals("admin", TestApp.sql { implicit c => SQL"select utilisateur from referentiels_sandre where code = 'UNITES'".as(SqlParser.str(1).single) })
  }

  @Test def jobWithoutInsertFlagOnlyUpdates(): scala.Unit = {
    TestApp.serve("data/referential/unites" -> served)
    // Empties the whole table, not just the test codes, so the update-only run has nothing to
    // match.
    TestApp.sql { implicit c => SQL"delete from analyses_unites".executeUpdate() }
    // An empty table in update mode: nothing done.
    TestApp.inject[JobSynchroUnit].execute(SYNCHROJOB_UNITE, JobInput(802, None, Some("admin")))
    // Once the info lines are filtered out, what remains is a progress of 0 and the nothing_to_do
    // state.
    assertEquals(Seq(("progress", "0"), ("nothing_to_do", "Sync finished with 0 updates and 0 inserts.")),
      JobLogs.of(802).filter(l => l._1 != "info"))
    TestApp.sql { implicit c => SQL"insert into analyses_unites(code, nom) values ('9002', 'Old')".executeUpdate() }
    // A filter of {} has no insertAllDataBanq, so it acts like no flag: 9002 is updated and 9001
    // is not inserted.
    TestApp.inject[JobSynchroUnit].execute(SYNCHROJOB_UNITE, JobInput(803, Some(Seq("{}")), Some("admin")))
    assertTrue(JobLogs.of(803).contains(("success", "Sync finished with 1 updates and 0 inserts.")), JobLogs.of(803).toString)
    // Active is 0 because the cleanup removed any chroniques_analyses row for 9002.
    assertEquals(Seq(("9002", "Litre", "3", "0")), rows)
  }
}
