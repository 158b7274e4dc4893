/*
 * Shared helpers in ReferentialCodeChecks drive one code-keyed referential through its RPC routes
 * and its sync job against the test database, and FractionTest applies them to fractions.
 * walkRoutes creates codes 91 and 92, then calls the caller's `use` to insert rows that reference
 * 91, so the usage, purge, replace and delete answers can be checked against the count `use`
 * returns. syncFlow serves referential payloads through TestApp.serve and runs the job with ids
 * `id`, `id + 1` and `id + 2`. It then reads back the job logs, the table rows and the register
 * entry. clean runs before and after each test, so every test starts without fraction rows or test
 * usage rows.
 */
import anorm._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.api.{Model, RPC2}
import fr.aquasys.rabbitmq.domain.JobInput
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}
import play.api.libs.json.{JsNull, JsObject, JsValue, Json}
import support.{JobLogs, TestApp}
import synchro.JobSynchroFraction

/** The checks the fraction and method referentials share: their routes and their sync job. */
object ReferentialCodeChecks {
  /** Walks the routes of `key` on codes 91 and 92; `use` makes rows that use a code and returns how many. */
  def walkRoutes(module: RPC2, key: String, use: String => Int): Unit = {
    // Route names are the key plus a suffix, e.g. key "FRACTION" and route "CREATE" call
    // "FRACTION_CREATE"; every answer is JSON.
    def call(route: String, body: JsValue) = TestApp.routeJson(module, s"${key}_$route", body)
    // Write routes answer with the number of rows they touched, hence 1 for a single create.
    assertEquals(Json.toJson(1), call("CREATE", Json.obj("code" -> "91", "name" -> "First")))
    // This record has no name, and creating it still succeeds.
    assertEquals(Json.toJson(1), call("CREATE", Json.obj("code" -> "92")))
    assertEquals(Json.toJson(1), call("UPDATE", Json.obj("code" -> "91", "name" -> "Renamed")))
    assertEquals("Renamed", (call("READ", Json.obj("code" -> "91")) \ "name").as[String])
    // An unknown code reads back as JSON null rather than as an error object.
    assertEquals(JsNull, call("READ", Json.obj("code" -> "93")))
    assertEquals(Json.toJson(2), call("COUNT", Json.obj()))
    // `\\` gathers every "code" field in the returned array, so this also checks that the list
    // comes back ordered by code.
    assertEquals(Seq("91", "92"), (call("ALL_READ", Json.obj()) \\ "code").map(_.as[String]))
    // `use` runs only after both codes exist; its result (for fractions 1 + 1 = 2 rows) becomes
    // the expected answer of the usage, replace and recount steps below.
    val uses = Json.toJson(use("91"))
    assertEquals(uses, call("COUNT_DELETE", Json.obj("code" -> "91")))
    // Purge removes only unreferenced entries: 92 goes and 91 stays, because it is in use; the
    // final COUNT of 0 after deleting 91 confirms this.
    assertEquals(Json.toJson(1), call("PURGE", Json.obj()))
    // Replace rewrites every referencing row from 91 to 93, although 93 is not in the referential,
    // and answers with the number of rows rewritten.
    assertEquals(uses, call("REPLACE", Json.obj("code" -> "91", "replaceCode" -> "93")))
    assertEquals(Json.toJson(0), call("COUNT_DELETE", Json.obj("code" -> "91")))
    assertEquals(uses, call("COUNT_DELETE", Json.obj("code" -> "93")))
    // Delete removes 91 itself; by now nothing references it.
    assertEquals(Json.toJson(1), call("DELETE", Json.obj("code" -> "91")))
    assertEquals(Json.toJson(0), call("COUNT", Json.obj()))
    // Each body lacks a field its route needs (a code, or the replacement code), and each must be
    // answered with an error object carrying code 400.
    Seq("READ" -> Json.obj(), "CREATE" -> Json.obj("name" -> "x"), "REPLACE" -> Json.obj("code" -> "91"), "DELETE" -> Json.obj())
      .foreach { case (route, body) => assertEquals(400, (call(route, body) \ "code").as[Int]) }
  }

  /**
   * Runs the job synchronously with one JSON parameter holding the insertAllDataBanq flag and the
   * user "admin", then returns that run's (state, message) log pairs looked up by `id`.
   */
  def sync(job: Model, id: Long, insertAll: Boolean): Seq[(String, String)] = {
    job.execute(job.getRoutingKey(), JobInput(id, Some(Seq(Json.obj("insertAllDataBanq" -> insertAll).toString)), Some("admin")))
    JobLogs.of(id)
  }

  /**
   * The table name is spliced into the SQL text rather than bound, so only fixed names from the
   * tests go here; nom, statut and actif are nullable and come back as Options.
   */
  def rows(table: String): List[(String, Option[String], Option[String], Option[String])] = TestApp.sql { implicit c =>
    SQL(s"select code, nom, statut, actif from $table order by code").as(
      (SqlParser.str(1) ~ SqlParser.get[Option[String]](2) ~ SqlParser.get[Option[String]](3) ~ SqlParser.get[Option[String]](4)).map(SqlParser.flatten).*)
  }

  /**
   * Serves two records (code 91 used elsewhere by `use`) to the job: without the insert flag nothing is written, with it
   * both are inserted, their status label turned into its code and actif computed; then, without the flag, stored ones
   * are updated and a new one is left out. The register entry is stamped.
   */
  def syncFlow(job: Model, path: String, table: String, register: String, id: Long, use: String => Int)
              (record: (String, String, String) => JsObject): Unit = {
    // The register entry's status and user are cleared first, so the last check proves that this
    // run stamped them.
    TestApp.sql { implicit c => SQL"update referentiels_sandre set statut = null, utilisateur = null where code = $register".executeUpdate() }
    // 91 gets usages before any sync, so the inserted 91 must come out with actif "1" and the
    // unused 92 with "0".
    use("91")
    TestApp.serve(path -> Json.arr(record("91", "First", "Validé"), record("92", "Second", "Gelé")).toString)
    // Without the insert flag and with an empty table, neither record is written and the run
    // reports NOTHING_TO_DO.
    assertTrue(sync(job, id, insertAll = false).contains((JobState.NOTHING_TO_DO, "Sync finished with 0 updates and 0 inserts.")))
    assertEquals(Nil, rows(table))
    assertTrue(sync(job, id + 1, insertAll = true).contains((JobState.SUCCESS, "Sync finished with 0 updates and 2 inserts.")))
    // The insert run stores the status labels as codes: "Validé" becomes "2" and "Gelé" becomes
    // "3".
    assertEquals(List(("91", Some("First"), Some("2"), Some("1")), ("92", Some("Second"), Some("3"), Some("0"))), rows(table))
    // The second payload renames 91, changes its status and adds a new code 93.
    TestApp.serve(path -> Json.arr(record("91", "Renamed", "Provisoire"), record("92", "Second", "Gelé"), record("93", "New", "Validé")).toString)
    // Both stored codes count as updates, 92 included even though it is unchanged, while 93 is
    // left out because the flag is off.
    assertTrue(sync(job, id + 2, insertAll = false).contains((JobState.SUCCESS, "Sync finished with 2 updates and 0 inserts.")))
    // "Provisoire" is stored as "1", actif of each row stays as computed from usage, and 93 is
    // absent.
    assertEquals(List(("91", Some("Renamed"), Some("1"), Some("1")), ("92", Some("Second"), Some("3"), Some("0"))), rows(table))
    // The register entry holds status "2" and the user passed in JobInput by `sync`.
    assertEquals(List((Some("2"), Some("admin"))), TestApp.sql { implicit c =>
      SQL"select statut, utilisateur from referentiels_sandre where code = $register".as((SqlParser.get[Option[String]](1) ~ SqlParser.get[Option[String]](2)).map(SqlParser.flatten).*)
    })
  }
}

class FractionTest {
  /**
   * Adds one prelevements row and one chroniques_analyses row that reference `code`, and returns
   * the sum of the two update counts, 2 when each inserts one row.
   */
  private def use(code: String): Int = TestApp.sql { implicit c =>
    SQL"insert into prelevements(codefractionprincipal) values ($code)".executeUpdate() +
      SQL"insert into chroniques_analyses(codefraction) values ($code)".executeUpdate()
  }

  /**
   * Only usage rows for 91 and 93 are removed, because those are the only codes the shared checks
   * reference: walkRoutes moves 91's usages to 93.
   */
  @BeforeEach @AfterEach def clean(): Unit = TestApp.sql { implicit c =>
    SQL"delete from analyses_fractions".executeUpdate()
    SQL"delete from prelevements where codefractionprincipal in ('91', '93')".executeUpdate()
    SQL"delete from chroniques_analyses where codefraction in ('91', '93')".executeUpdate()
  }

  @Test def fractionRoutes(): Unit = ReferentialCodeChecks.walkRoutes(TestApp.inject[FractionModuleController], "FRACTION", use)

  /**
   * Fraction records carry keys code, label and state, and this test's runs use job ids 4101 to
   * 4103.
   */
  @Test def fractionSync(): Unit = ReferentialCodeChecks.syncFlow(TestApp.inject[JobSynchroFraction], "data/referential/fractions",
    "analyses_fractions", "FRACTIONS", 4101, use)((code, label, state) => Json.obj("code" -> code, "label" -> label, "state" -> state))
}
