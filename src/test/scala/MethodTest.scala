/*
 * Runs the shared referential checks on methods and adds two checks on the method sync job: its
 * insert run logs a progress entry, and a status label with no code makes the run end in error
 * with nothing stored.
 */
import anorm._
import fr.aquasys.daeau.job.model.JobState
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}
import play.api.libs.json.Json
import support.{JobLogs, TestApp}
import synchro.JobSynchroMethod

class MethodTest {
  /**
   * Two of the three tables take the code as an integer, so `code` must be numeric; the sum is 3
   * when each insert adds one row.
   */
  private def use(code: String): Int = TestApp.sql { implicit c =>
    SQL"insert into qualitometres_points_operations(protocolebiologique) values (${code.toInt})".executeUpdate() +
      SQL"insert into chroniques_analyses(codemethode) values ($code)".executeUpdate() +
      SQL"insert into qualitometres_points_operations_env(methode) values (${code.toInt})".executeUpdate()
  }

  /**
   * Usages of 93 are deleted too, because walkRoutes replaces 91 by 93.
   */
  @BeforeEach @AfterEach def clean(): Unit = TestApp.sql { implicit c =>
    SQL"delete from methodes".executeUpdate()
    SQL"delete from qualitometres_points_operations where protocolebiologique in (91, 93)".executeUpdate()
    SQL"delete from chroniques_analyses where codemethode in ('91', '93')".executeUpdate()
    SQL"delete from qualitometres_points_operations_env where methode in (91, 93)".executeUpdate()
  }

  /**
   * Method records name their status key "status", where fraction records use "state".
   */
  private def method(code: String, name: String, status: String) = Json.obj("code" -> code, "name" -> name, "status" -> status)

  @Test def methodRoutes(): Unit = ReferentialCodeChecks.walkRoutes(TestApp.inject[MethodModuleController], "METHOD", use)

  @Test def methodSync(): Unit = {
    ReferentialCodeChecks.syncFlow(TestApp.inject[JobSynchroMethod], "data/referential/methodes", "methodes", "METHODES", 5101, use)(method)
    // Job id 5102 is the insert run inside syncFlow.
    assertTrue(JobLogs.of(5102).contains((JobState.PROGRESS, "0")))
  }

  @Test def missingStatusCodeRollsTheSyncBack(): Unit = {
    TestApp.serve("data/referential/methodes" -> Json.arr(method("91", "First", "Validé"), method("92", "Second", "Gelé")).toString)
    // The status code restored in the finally block is the one labelled "Gelé", so record 92's
    // status can no longer be turned into a code.
    TestApp.sql { implicit c => SQL"delete from codes_sandre where champ = 'INTERVENANTS.STATUT' and code = 3".executeUpdate() }
    try {
      val logs = ReferentialCodeChecks.sync(TestApp.inject[JobSynchroMethod], 5201, insertAll = true)
      assertEquals(JobState.ERROR, logs.last._1)
      // Even record 91, whose status is still known, is missing, so the failed run leaves methodes
      // empty.
      assertEquals(Nil, ReferentialCodeChecks.rows("methodes"))
    } finally TestApp.sql { implicit c =>
      SQL"insert into codes_sandre(champ, code, libelle) values ('INTERVENANTS.STATUT', 3, 'Gelé')".executeUpdate()
    }
  }
}
