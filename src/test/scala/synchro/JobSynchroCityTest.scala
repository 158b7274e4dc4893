/*
 * Tests JobSynchroCity, which reads a served list of cities and renames communes that are already
 * stored. It then fills in email and phone from each town hall's XML file and the agency number
 * from each commune file. Each test goes through run, which stores rows named Old, serves the list
 * and the files, runs the job with an optional department filter, and reads back the given codes.
 * The cleanup after each test deletes every code used, including 97411 and 74001.
 */
package synchro

import anorm._
import fr.aquasys.rabbitmq.domain.JobInput
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import support.{Broadcasts, JobLogs, TestApp}

class JobSynchroCityTest {
  private val codes = Seq("01001", "01002", "01003", "02001")

  /**
   * The email is built from the phone, so each expected pair can be read off the other.
   */
  private def townHall(phone: String) = s"<Organisme><CoordonnéesNum><Téléphone>$phone</Téléphone><Email>$phone@town.fr</Email></CoordonnéesNum></Organisme>"
  private def commune(agency: String) = s"<Referentiel><Commune><CircAdminBassin><NumCircAdminBassin>$agency</NumCircAdminBassin></CircAdminBassin></Commune></Referentiel>"

  /** Makes the communes rows named Old, serves the cities and the files, runs the job, returns the table's rows. */
  private def run(id: Long, filter: Option[String], rows: Seq[String]) = {
    TestApp.sql { implicit c => rows.foreach(code => SQL"insert into communes(codecommune, nom) values ($code, 'Old')".executeUpdate()) }
    // Town halls are served under referentiels/<department>/mairie-<code>-<suffix>.xml, mostly
    // with suffix 04, and agency files under referentiels/v1/com/<code>.
    TestApp.serve("data/referential/city/All" -> """[{"code":"01001","name":"Bourg","departmentCode":"01","population":100},
      {"code":"01002","name":"Ambe","departmentCode":"01"}, {"code":"02001","name":"Laon","departmentCode":"02"},
      {"code":"09999","name":"New","departmentCode":"09"}, {"code":"97411","name":"Saint-Denis","departmentCode":"974"},
      {"code":"74001","name":"Abondance","departmentCode":"74"}]""", "referentiels/974/mairie-97411-04.xml" -> townHall("0262"),
      "referentiels/74/mairie-74001-04.xml" -> townHall("0450"),
      "referentiels/01/mairie-01001-04.xml" -> townHall("0101"), "referentiels/01/mairie-01002-01.xml" -> townHall("0102"),
      "referentiels/02/mairie-02001-04.xml" -> townHall("0201"), "referentiels/v1/com/01001" -> commune("6"),
      "referentiels/v1/com/01002" -> commune("x"), "referentiels/v1/com/02001" -> commune("1"))
    TestApp.inject[JobSynchroCity].execute("SYNCHROJOB_CITY", JobInput(id, filter.map(Seq(_)), Some("admin")))
    TestApp.sql { implicit c =>
      // Email, phone and agency are read as options because the job may leave them null.
      SQL"select codecommune, nom, email, telephone, agencebassin from communes where codecommune in ($rows) order by codecommune"
        .as((SqlParser.str(1) ~ SqlParser.str(2) ~ SqlParser.get[Option[String]](3) ~ SqlParser.get[Option[String]](4) ~
          SqlParser.get[Option[Int]](5)).map(SqlParser.flatten).*)
    }
  }

  @AfterEach def clean(): Unit = TestApp.sql { implicit c => SQL"delete from communes where codecommune in (${codes :+ "97411" :+ "74001"})".executeUpdate() }

  @Test def jobUpdatesCitiesContactsAndAgencies(): Unit = {
    // Only the stored codes are updated; 09999 and the other listed cities are not inserted, as
    // the log's insert 0 shows.
    val rows = run(901, None, Seq("01001", "02001"))
    assertEquals(Seq(("01001", "Bourg", Some("0101@town.fr"), Some("0101"), Some(6)), ("02001", "Laon", Some("0201@town.fr"), Some("0201"), Some(1))), rows)
    Seq(("info", "update 2 insert 0"), ("success", "2 city email and phones updated"), ("success", "2 city agency updated"))
      .foreach(line => assertTrue(JobLogs.of(901).contains(line), JobLogs.of(901).toString))
    assertTrue(Broadcasts.sent.contains("SSE_CITY_REFRESH"))
    assertEquals("admin", TestApp.sql { implicit c => SQL"select utilisateur from referentiels_sandre where code = 'COMMUNES'".as(SqlParser.str(1).single) })
  }

  @Test def departmentFilterAndMissingFiles(): Unit = {
    // 01002's town hall is only at -01 and its agency is no number; 01003 has no file at all.
    val rows = run(902, Some("""{"department":"1"}"""), codes)
    assertEquals(Seq(("01001", "Bourg", Some("0101@town.fr"), Some("0101"), Some(6)), ("01002", "Ambe", Some("0102@town.fr"), Some("0102"), None),
      ("01003", "Old", None, None, None), ("02001", "Old", None, None, None)), rows)
    val logs = JobLogs.of(902)
    // The agency x cannot be parsed as a number, so it is logged as an error and 01002 gets no
    // agency, leaving one agency updated.
    Seq(("info", "update 2 insert 0"), ("success", "2 city email and phones updated"), ("success", "1 city agency updated"),
      ("error", "Error while updating city agency : For input string: \"x\""))
      .foreach(line => assertTrue(logs.contains(line), logs.toString))
    // Only the opening words of the warning are checked.
    assertTrue(logs.exists(l => l._1 == "warning" && l._2.startsWith("Error while updating email and phone")), logs.toString)
  }

  @Test def overseasDepartmentFilterKeepsItsThreeDigits(): Unit =
    // Department 974 selects 97411 only, and 74001 stays Old although its town hall file is
    // served; 97411 gets no agency because no commune file is served for it.
    assertEquals(Seq(("74001", "Old", None, None, None), ("97411", "Saint-Denis", Some("0262@town.fr"), Some("0262"), None)),
      run(903, Some("""{"department":"974"}"""), Seq("97411", "74001")))
}
