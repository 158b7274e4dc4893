/*
 * Tests the contributor routes and the contributor sync job against a test database through
 * TestApp. clean empties the tables before each test, bodies are sent on routing keys through the
 * module controller, and both answers and rows are checked. The sync tests serve canned HTTP
 * answers for referential, establishment, ICPE and address-search paths, run the job, and compare
 * the stored rows and the job logs.
 */
import anorm._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting._
import fr.aquasys.rabbitmq.domain.JobInput
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.{JsValue, Json}
import support.{JobLogs, TestApp}
import synchro.JobSynchroContributor
import synchro.domain.ContributorSandre

class ContributorTest {
  private val module = TestApp.inject[ContributorsModuleController]
  /**
   * Sends the body on the routing key and returns the JSON answer, with an empty object as the
   * default body.
   */
  private def call(key: String, body: JsValue = Json.obj()) = TestApp.routeJson(module, key, body)
  /**
   * Collects every "id" found at any depth of the answer, in answer order.
   */
  private def ids(key: String, body: JsValue = Json.obj()) = (call(key, body) \\ "id").map(_.as[Int]).toList
  /**
   * Returns the first column of each row as a string. Queries fold several columns into one with
   * concat_ws, which skips nulls, so a shorter string means null columns.
   */
  private def rows(query: String) = TestApp.sql(implicit c => SQL(query).as(SqlParser.str(1).*))

  /**
   * Runs before each test, so every test starts from empty contributor, station, analysis and
   * group tables.
   */
  @BeforeEach def clean(): Unit = TestApp.sql { implicit c =>
    Seq("intervenants", "stations_intervenants", "stations", "chroniques_analyses", "groupes_intervenants", "groupes_intervenants_membres")
      .foreach(table => SQL(s"delete from $table").executeUpdate())
    // Only the domain codes are removed, and other codes_sandre fields are left alone.
    SQL"delete from codes_sandre where champ = 'INTERVENANTS.DOMAINES'".executeUpdate()
    // Only the three communes that the sync test inserts are removed.
    SQL"delete from communes where codecommune in ('69123', '38001', '38002')".executeUpdate()
  }

  @Test def contributorRoutesWalkTheTable(): Unit = {
    // The test expects ids 1 and 2 after two creates that both send id 0, so the sent id is not
    // kept.
    assertEquals(Json.toJson(1), call(CONTRIBUTOR_CREATE, Json.obj("id" -> 0, "name" -> "Lab", "sandreCode" -> "S1", "siret" -> "111")))
    assertEquals(Json.toJson(1), call(CONTRIBUTOR_CREATE, Json.obj("id" -> 0, "name" -> "Town")))
    // Answers with the highest id.
    assertEquals(Json.toJson(2), call(CONTRIBUTOR_READ_MAX))
    assertEquals(Json.toJson(2), call(CONTRIBUTOR_COUNT))
    assertEquals("Lab", (call(CONTRIBUTOR_READ, Json.obj("code" -> "S1")) \ "name").as[String])
    assertEquals(List(1), ids(CONTRIBUTOR_READ_BY_SIRET, Json.obj("siret" -> "111")))
    // "tow" finds "Town", so the search ignores case.
    assertEquals(List(2), ids(CONTRIBUTOR_TABLE_READ, Json.obj("searchValue" -> "tow")))
    // With one element per page, page 1 is expected to hold contributor 2.
    assertEquals(List(2), ids(CONTRIBUTOR_TABLE_READ, Json.obj("page" -> 1, "nbElements" -> 1)))
    assertEquals(Json.toJson(1), call(CONTRIBUTOR_UPDATE, Json.obj("id" -> 2, "name" -> "City", "mnemonique" -> "C")))
    assertEquals("C", (call(CONTRIBUTOR_READ_ID, Json.obj("id" -> 2)) \ "mnemonique").as[String])
    // Listing every contributor needs a user in the body.
    assertEquals(List(1, 2), ids(CONTRIBUTOR_ALL_READ, Json.obj("user" -> "admin")))

    TestApp.sql { implicit c =>
      // Contributor 1 is now used three times: once as a station link, once as a producer and once
      // as a laboratory.
      SQL"insert into stations_intervenants(idstation, codeintervenant) values (1, 1)".executeUpdate()
      SQL"insert into chroniques_analyses(codeproducteur, codelaboratoire) values (1, 1)".executeUpdate()
    }
    // Counts those three uses.
    assertEquals(Json.toJson(3), call(CONTRIBUTOR_COUNT_DELETE, Json.obj("id" -> 1)))
    // Replacing 1 by 2 moves all three uses and answers 3.
    assertEquals(Json.toJson(3), call(CONTRIBUTOR_REPLACE, Json.obj("id" -> 1, "replaceId" -> 2)))
    // Contributor 1 is now unused, so purge removes exactly that one.
    assertEquals(Json.toJson(1), call(CONTRIBUTOR_PURGE))
    assertEquals(List(2), ids(CONTRIBUTOR_ALL_READ, Json.obj("user" -> "admin")))
    assertEquals(Json.toJson(1), call(CONTRIBUTOR_DELETE, Json.obj("id" -> 2)))
    assertEquals(Json.toJson(0), call(CONTRIBUTOR_COUNT))
  }

  @Test def stationAnalysisAndCodeListRoutes(): Unit = {
    TestApp.sql { implicit c =>
      (1 to 5).foreach(id => SQL"insert into intervenants(codeintervenant) values ($id)".executeUpdate())
      // Station types: 1 is quality, 2 and 5 are piezometry, 3 is pluviometry and 4 is hydrometry.
      // Station n is linked to contributor n.
      SQL"""insert into stations(id, typestation) values (1, 'quality'), (2, 'piezometry'), (3, 'pluviometry'), (4, 'hydrometry'), (5, 'piezometry')""".executeUpdate()
      SQL"insert into stations_intervenants(idstation, codeintervenant) values (1, 1), (2, 2), (3, 3), (4, 4), (5, 5)".executeUpdate()
      SQL"insert into chroniques_analyses(codeproducteur, codelaboratoire, codedeterminateur) values (1, 2, 3), (4, null, null)".executeUpdate()
      SQL"insert into codes_sandre(champ, code, libelle) values ('INTERVENANTS.DOMAINES', 1, 'Water')".executeUpdate()
    }
    // Each typed read finds the contributor linked to a station of its type.
    Seq(CONTRIBUTOR_QUALITOMETER_ALL_READ -> 1, CONTRIBUTOR_PIEZOMETER_ALL_READ -> 2, CONTRIBUTOR_PLUVIOMETER_ALL_READ -> 3,
      CONTRIBUTOR_HYDROLOGICAL_ALL_READ -> 4).foreach { case (key, id) => assertEquals(List(id), ids(key, Json.obj("id" -> id))) }
    // Contributor 1 is linked only to a quality station, so the piezometer read finds nothing for
    // it.
    assertEquals(Nil, ids(CONTRIBUTOR_PIEZOMETER_ALL_READ, Json.obj("id" -> 1)))
    // Piezometry stations 2 and 5 give contributors 2 and 5.
    assertEquals(List(2, 5), ids(CONTRIBUTOR_PIEZO_TYPE_READ))
    assertEquals(List(3), ids(CONTRIBUTOR_PLUVIO_TYPE_READ))
    // Producers come from both analysis rows. The second row's null laboratory and determinator
    // add nobody to those lists.
    assertEquals(List(1, 4), ids(CONTRIBUTOR_PRODUCER_ALL_READ))
    assertEquals(List(2), ids(CONTRIBUTOR_LABORATORY_ALL_READ))
    assertEquals(List(3), ids(CONTRIBUTOR_DETERMINATOR_ALL_READ))
    // The four status labels are expected even though the test inserts no row for them.
    assertEquals(List("Proposition", "Provisoire", "Validé", "Gelé"), (call(CONTRIBUTOR_STATUT_ALL_READ) \\ "name").map(_.as[String]).toList)
    // Domains come from the codes_sandre rows of field INTERVENANTS.DOMAINES.
    assertEquals(List("Water"), (call(CONTRIBUTOR_DOMAIN_ALL_READ) \\ "name").map(_.as[String]).toList)
  }

  @Test def groupRoutesKeepTheirContributors(): Unit = {
    // Group bodies nest their fields under "params" and add a user.
    def group(params: (String, Json.JsValueWrapper)*) = Json.obj("params" -> Json.obj(params: _*), "user" -> "admin")
    assertEquals(Json.toJson(1), call(CONTRIBUTORGROUP_CREATE, group("name" -> "Labs", "contributors" -> Seq(1, 2))))
    // The group reads back with code 1 and its member ids as a list.
    assertEquals(Json.arr(Json.obj("code" -> 1, "name" -> "Labs", "contributors" -> Seq(1, 2))), call(CONTRIBUTORGROUP_ALL_READ))
    assertEquals(Json.toJson(1), call(CONTRIBUTORGROUP_UPDATE, group("code" -> 1, "name" -> "Towns", "contributors" -> Seq(3))))
    // The update replaced both the name and the members.
    assertEquals(Json.obj("code" -> 1, "name" -> "Towns", "contributors" -> Seq(3)), call(CONTRIBUTORGROUP_READ, group("code" -> 1)))
    // A group that does not exist, or no code, gets no members.
    assertEquals(Json.toJson(0), call(CONTRIBUTORGROUP_UPDATE, group("code" -> 9, "name" -> "x", "contributors" -> Seq(4))))
    // A body without a code also updates nothing.
    assertEquals(Json.toJson(0), call(CONTRIBUTORGROUP_UPDATE, group("name" -> "x", "contributors" -> Seq(4))))
    // Only 1|3 remains, so the update replaced members 1 and 2, and the two failed updates added
    // none.
    assertEquals(List("1|3"), rows("select concat_ws('|', codegroupe, codeintervenant) from groupes_intervenants_membres"))
    assertEquals(Json.toJson(1), call(CONTRIBUTORGROUP_DELETE, group("code" -> 1)))
    assertEquals(Json.arr(), call(CONTRIBUTORGROUP_ALL_READ))
    // Deleting the group also removed its member rows.
    assertEquals(Nil, rows("select codegroupe::text from groupes_intervenants_membres"))
  }

  @Test def malformedBodyIsAnswered400(): Unit =
    // Each of these routes rejects {"code":1}, and the answer's own code field holds 400.
    Seq(CONTRIBUTOR_READ, CONTRIBUTOR_READ_ID, CONTRIBUTOR_CREATE, CONTRIBUTOR_REPLACE, CONTRIBUTOR_ALL_READ, CONTRIBUTORGROUP_CREATE)
      .foreach(key => assertEquals(400, (call(key, Json.obj("code" -> 1)) \ "code").as[Int], key))

  /** Contributors 1 (Sandre code S1, mnemonic kept), 2 (SIRET 222) and 3 (SIRET 333, an address with no match). */
  private def runJob(jobExecutionId: Long, coord: Boolean): Seq[(String, String)] = {
    // Seeds three contributors, each of which the job matches by Sandre code or by SIRET.
    TestApp.sql { implicit c =>
      SQL"""insert into intervenants(codeintervenant, codesandre, mnemonique, siret, nom) values
            (1, 'S1', 'WL', null, 'old'), (2, null, null, '222', 'old'), (3, null, null, '333', 'old')""".executeUpdate()
    }
    // The main address of establishment 222, whose built search string matches the served search
    // path.
    val address = """{"laneNumber":"12","laneType":"rue","laneLabel":"des Lilas","postalCode":"69001","cityName":"Lyon","cityCode":"69123"}"""
    // Paths that are not served answer 404, and the address search for "Unknown" returns no
    // features.
    TestApp.serve("data/referential/intervenant/S1" -> """{"sandre":"S1","siret":"111","name":"Water Lab","status":"2"}""",
      "data/referential/intervenant/222" -> """{"siret":"222","name":"Town","email":"town@x.fr"}""",
      "data/referential/intervenant/333" -> """{"siret":"333","name":"Farm","city":"Nowhere"}""",
      "data/establishment/222" -> s"""{"siret":"222","mainAddress":$address}""",
      "data/establishment/333" -> """{"siret":"333","mainAddress":{"laneLabel":"Unknown"}}""",
      "data/icpe/222" -> """{"code":"I1","siret":"222"}""",
      "search/12 rue des Lilas 69001 Lyon" -> """{"features":[{"geometry":{"type":"Point","coordinates":[4.83,45.76]}}]}""",
      "search/Unknown" -> """{"features":[]}""")
    // The job's single parameter turns coordinate completion on or off.
    TestApp.inject[JobSynchroContributor].execute(SYNCHROJOB_INTERVENANT, JobInput(jobExecutionId, Some(Seq(s"""{"coord":$coord}""")), Some("admin")))
    // Returns the job's logs as (state, message) pairs in order.
    JobLogs.of(jobExecutionId)
  }

  /**
   * Nulls drop out of concat_ws, so the later fields shift left when earlier ones are empty.
   */
  private val columns = "concat_ws('|', codeintervenant, siret, nom, mnemonique, statut, email, rue, codepostal, ville, codecommune, x, y, projection)"

  @Test def syncJobWithCoordCompletesAddresses(): Unit = {
    val logs = runJob(1301, coord = true)
    // Contributor 1 keeps its mnemonic WL and takes the referential siret, name and status.
    // Contributor 2 gains its email, address, commune code, point and projection 16. Contributor 3
    // keeps "Unknown" as its street and has no point.
    assertEquals(List("1|111|Water Lab|WL|2", "2|222|Town|town@x.fr|12 rue des Lilas|69001|Lyon|69123|4.83|45.76|16", "3|333|Farm|Unknown|Nowhere"),
      rows(s"select $columns from intervenants order by codeintervenant"))
    assertTrue(logs.contains((JobState.WARNING, "Status : 404 Not found")), logs.toString) // 111 has no record
    // Establishment 333's address finds no feature, and this info line is logged.
    assertTrue(logs.contains((JobState.INFO, "Can't find X and Y for ")), logs.toString)
    // The second-to-last log reports three updates and no inserts.
    assertEquals((JobState.END_DATA, "update 3 insert 0"), logs(logs.size - 2))
    // The job records its user and version 3.1 for INTERVENANTS in referentiels_sandre.
    assertEquals(List("admin|3.1"), rows("select concat_ws('|', utilisateur, version) from referentiels_sandre where code = 'INTERVENANTS' and datemaj > now() - interval '1 minute'"))
  }

  @Test def syncInsertsNewContributorsWithTheCommuneOfTheirTown(): Unit = {
    // Two communes share the name Ambe, so that town name is ambiguous.
    TestApp.sql { implicit c => SQL"insert into communes(codecommune, nom) values ('69123', 'Lyon'), ('38001', 'Ambe'), ('38002', 'Ambe')".executeUpdate() }
    // A town of one commune gives its code; a town name that two communes share, or no town, gives none.
    assertEquals((0, 3), TestApp.inject[JobSynchroContributor].synchro(Seq(ContributorSandre(sandre = Some("N1"), city = Some("Lyon")),
      ContributorSandre(sandre = Some("N2"), city = Some("Ambe")), ContributorSandre(siret = Some("N3"))), insertandupdate = true, Some("admin")))
    // The three new contributors take ids 1 to 3 in the order given, with (0, 3) expected back.
    // Only Lyon gets a commune code.
    assertEquals(List("1|N1|Lyon|69123", "2|N2|Ambe", "3|N3"), rows("select concat_ws('|', codeintervenant, codesandre, siret, ville, codecommune) from intervenants order by 1"))
  }

  @Test def syncJobWithoutCoordLeavesAddresses(): Unit = {
    // Without coordinates the job adds no establishment address: contributor 2 gets no street and
    // contributor 3 keeps no "Unknown".
    val logs = runJob(1302, coord = false)
    assertEquals(List("1|111|Water Lab|WL|2", "2|222|Town|town@x.fr", "3|333|Farm|Nowhere"),
      rows(s"select $columns from intervenants order by codeintervenant"))
    // The counts match the run with coordinates, so the coord option changes only the addresses.
    assertEquals((JobState.END_DATA, "update 3 insert 0"), logs(logs.size - 2))
  }
}
