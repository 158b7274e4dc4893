/*
 * Checks the support referential's RPC routes, its 400 answers to bodies of the wrong shape, and
 * its sync job. Support codes are strings, and usage is counted from
 * qualitometres_points_operations.supportbiologique. The job test shows that known codes are
 * updated, new ones are inserted only with the insertAllDataBanq flag, and actif follows the
 * table's usage rather than the served value. clean empties supports and test usage rows before
 * each test.
 */
import anorm._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting._
import fr.aquasys.rabbitmq.domain.JobInput
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.{JsValue, Json}
import support.{JobLogs, TestApp}
import synchro.JobSynchroSupport

class SupportTest {
  private lazy val module = TestApp.inject[SupportModuleController]
  private def call(key: String, body: JsValue): JsValue = TestApp.routeJson(module, key, body)
  /**
   * Inserts one operation row per argument, so repeating a code, as in uses(901, 901), gives it
   * that many usages.
   */
  private def uses(codes: Int*): Unit = TestApp.sql { implicit c =>
    codes.foreach(code => SQL"insert into qualitometres_points_operations(supportbiologique) values ($code)".executeUpdate())
  }
  private def rows: Seq[String] = TestApp.sql { implicit c =>
    SQL"select concat_ws('|', code, nom, statut, actif) from analyses_supports order by code".as(SqlParser.str(1).*)
  }

  @BeforeEach def clean(): Unit = TestApp.sql { implicit c =>
    SQL"delete from analyses_supports".executeUpdate()
    SQL"delete from qualitometres_points_operations where supportbiologique between 900 and 999".executeUpdate()
  }

  @Test def routesWalkTheReferential(): Unit = {
    assertEquals(Json.toJson(1), call(SUPPORT_CREATE, Json.obj("code" -> "901", "name" -> "Water")))
    assertEquals(Json.toJson(1), call(SUPPORT_CREATE, Json.obj("code" -> "902", "name" -> "Sediment")))
    assertEquals(Json.toJson(2), call(SUPPORT_COUNT, Json.obj()))
    assertEquals(Seq("Water", "Sediment"), (call(SUPPORT_ALL_READ, Json.obj()) \\ "name").map(_.as[String]))
    // The update can also set the status, here "2".
    assertEquals(Json.toJson(1), call(SUPPORT_UPDATE, Json.obj("code" -> "901", "name" -> "Fish", "status" -> "2")))
    assertEquals("Fish", (call(SUPPORT_READ, Json.obj("code" -> "901")) \ "name").as[String])
    uses(901, 901)
    assertEquals(Json.toJson(2), call(SUPPORT_COUNT_DELETE, Json.obj("code" -> "901")))
    assertEquals(Json.toJson(2), call(SUPPORT_REPLACE, Json.obj("code" -> "901", "replaceCode" -> "902")))
    // Purge removes 901, whose usages moved to 902, and keeps 902.
    assertEquals(Json.toJson(1), call(SUPPORT_PURGE, Json.obj()))
    assertEquals(Json.toJson(1), call(SUPPORT_DELETE, Json.obj("code" -> "902")))
    assertEquals(Json.arr(), call(SUPPORT_ALL_READ, Json.obj()))
  }

  @Test def malformedBodyIsAnswered400(): Unit = {
    // The code must be a JSON string here, so the number 901 is refused.
    assertEquals(400, (call(SUPPORT_READ, Json.obj("code" -> 901)) \ "code").as[Int])
    assertEquals(400, (call(SUPPORT_CREATE, Json.obj("name" -> "Water")) \ "code").as[Int])
    assertEquals(400, (call(SUPPORT_REPLACE, Json.obj("code" -> "901")) \ "code").as[Int])
  }

  @Test def jobUpdatesKnownSupportsInsertsOnlyWhenAskedAndRecomputesActif(): Unit = {
    // 901 starts with actif "0" and 902 with "1", the opposite of what their usage implies.
    TestApp.sql { implicit c => SQL"insert into analyses_supports(code, nom, actif) values ('901', 'old', '0'), ('902', 'old', '1')".executeUpdate() }
    // Only 901 is referenced, so after the sync 901 reads actif "1" and 902 reads "0", although
    // every served record says "1".
    uses(901)
    // 902 comes without a label.
    TestApp.serve("data/referential/supports" -> Json.toJson(Seq("901" -> "Validé", "902" -> "Unknown", "903" -> "Gelé").map {
      // The filter empties the Option for 902, so its label is written as JSON null.
      case (code, state) => Json.obj("code" -> code, "label" -> Some(s"Support $code").filter(_ => code != "902"), "state" -> state, "actif" -> "1")
    }).toString())
    val job = TestApp.inject[JobSynchroSupport]
    job.execute(SYNCHROJOB_SUPPORT, JobInput(7001, None, Some("syncer")))
    assertTrue(JobLogs.of(7001).contains((JobState.SUCCESS, "Sync finished with 2 updates and 0 inserts.")))
    // Validé is stored as "2" and 901 gets actif "1"; 902, with no label and status "Unknown", is
    // reduced to its code and actif "0".
    assertEquals(Seq("901|Support 901|2|1", "902||0"), rows)
    job.execute(SYNCHROJOB_SUPPORT, JobInput(7002, Some(Seq("""{"insertAllDataBanq":true}""")), Some("syncer")))
    assertTrue(JobLogs.of(7002).contains((JobState.SUCCESS, "Sync finished with 2 updates and 1 inserts.")))
    // 903 is inserted only on the flagged run, with Gelé stored as status "3".
    assertEquals("3", (call(SUPPORT_READ, Json.obj("code" -> "903")) \ "status").as[String])
    // The SUPPORTS register entry records the JobInput user.
    assertEquals(Some("syncer"), TestApp.inject[sandre.dao.ReferentialSandreCodeDao].get("SUPPORTS").flatMap(_.user))
  }
}
