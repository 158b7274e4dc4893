/*
 * Checks the network referential's RPC routes, its 400 answers to bodies of the wrong shape, and
 * its sync job. Here a network is keyed by a numeric code and may also carry a separate sandre
 * code. The job test matches served CodeSandreRdd values against existing codesandre entries,
 * updating those and inserting others only when the insertAllDataBanq flag is set. Each test
 * starts with empty reseaux and stations_reseaux tables.
 */
import anorm._
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.domain.JobInput
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.{JsValue, Json}
import support.{JobLogs, TestApp}
import synchro.JobSynchroNetwork

class NetworkTest {
  /**
   * Lazy, so the controller is injected when a test first calls a route rather than when the
   * instance is built.
   */
  private lazy val module = TestApp.inject[NetworkModuleController]
  private def call(key: String, body: JsValue): JsValue = TestApp.routeJson(module, key, body)
  /**
   * Reads (codesandre, libelle) pairs ordered by sandre code for the job assertions.
   */
  private def names: Seq[(String, String)] = TestApp.sql { implicit c =>
    SQL"select codesandre, libelle from reseaux order by codesandre".as((SqlParser.str(1) ~ SqlParser.str(2)).map(SqlParser.flatten).*)
  }

  @BeforeEach def rows(): Unit = TestApp.sql { implicit c =>
    SQL"delete from reseaux".executeUpdate()
    SQL"delete from stations_reseaux".executeUpdate()
  }

  @Test def routesWalkTheReferential(): Unit = {
    assertEquals(Json.toJson(1), call(NETWORK_CREATE, Json.obj("code" -> 9001, "name" -> "Rivers", "sandreCode" -> "R1")))
    assertEquals(Json.toJson(1), call(NETWORK_CREATE, Json.obj("code" -> 9002, "name" -> "Lakes")))
    assertEquals(Json.toJson(2), call(NETWORK_COUNT, Json.obj()))
    assertEquals(Seq("Rivers", "Lakes"), (call(NETWORK_ALL_READ, Json.obj()) \\ "name").map(_.as[String]))
    // READ_MAX answers the highest code, 9002 here.
    assertEquals(Json.toJson(9002), call(NETWORK_READ_MAX, Json.obj()))
    assertEquals(Json.toJson(1), call(NETWORK_UPDATE, Json.obj("code" -> 9001, "name" -> "Streams")))
    val read = call(NETWORK_READ, Json.obj("code" -> 9001))
    // The update also stamps updateLogin, which reads back as "admin".
    assertEquals(("Streams", "admin"), ((read \ "name").as[String], (read \ "updateLogin").as[String]))
    // Two stations referencing 9001 give it a usage count of 2.
    TestApp.sql { implicit c => SQL"insert into stations_reseaux(idstation, codereseau) values (1, 9001), (2, 9001)".executeUpdate() }
    assertEquals(Json.toJson(2), call(NETWORK_COUNT_DELETE, Json.obj("code" -> 9001)))
    // Replace moves both station links to 9002 and answers 2.
    assertEquals(Json.toJson(2), call(NETWORK_REPLACE, Json.obj("code" -> 9001, "replaceCode" -> 9002)))
    // Purge removes 9001, which is now unused, and keeps 9002, which the stations reference.
    assertEquals(Json.toJson(1), call(NETWORK_PURGE, Json.obj()))
    // Delete removes 9002 even though stations still reference it.
    assertEquals(Json.toJson(1), call(NETWORK_DELETE, Json.obj("code" -> 9002)))
    assertEquals(Json.arr(), call(NETWORK_ALL_READ, Json.obj()))
  }

  @Test def malformedBodyIsAnswered400(): Unit = {
    // The network code must be a JSON number, so the string "x" is rejected.
    assertEquals(400, (call(NETWORK_READ, Json.obj("code" -> "x")) \ "code").as[Int])
    assertEquals(400, (call(NETWORK_CREATE, Json.obj("name" -> "Rivers")) \ "code").as[Int])
    assertEquals(400, (call(NETWORK_REPLACE, Json.obj("code" -> 1)) \ "code").as[Int])
  }

  @Test def jobUpdatesKnownNetworksAndInsertsOnlyWhenAsked(): Unit = {
    // R1 and R2 exist beforehand with the label "old"; R3 does not.
    TestApp.sql { implicit c => SQL"insert into reseaux(codesandre, libelle) values ('R1', 'old'), ('R2', 'old')".executeUpdate() }
    TestApp.serve("data/referential/networks" -> Json.toJson(Seq("R1", "R2", "R3").map(code =>
      Json.obj("CodeSandreRdd" -> code, "NomRdd" -> s"Network $code", "contributorCode" -> 7))).toString())
    val job = TestApp.inject[JobSynchroNetwork]
    // No parameters means no insert flag, so only existing sandre codes are rewritten.
    job.execute(SYNCHROJOB_NETWORK, JobInput(6001, None, Some("syncer")))
    assertTrue(JobLogs.of(6001).contains((JobState.SUCCESS, "Sync finished with 2 updates and 0 inserts.")))
    // Labels come from NomRdd, and R3 is not inserted.
    assertEquals(Seq("R1" -> "Network R1", "R2" -> "Network R2"), names)
    job.execute(SYNCHROJOB_NETWORK, JobInput(6002, Some(Seq("""{"insertAllDataBanq":true}""")), Some("syncer")))
    // With the flag, R1 and R2 are updated again and R3 is inserted.
    assertTrue(JobLogs.of(6002).contains((JobState.SUCCESS, "Sync finished with 2 updates and 1 inserts.")))
    assertEquals(Seq("R1", "R2", "R3").map(code => code -> s"Network $code"), names)
    // The RESEAUX register entry records the JobInput user.
    assertEquals(Some("syncer"), TestApp.inject[sandre.dao.ReferentialSandreCodeDao].get("RESEAUX").flatMap(_.user))
  }
}
