/*
 * Checks the parameters referential: its CRUD and usage routes, parameter selections and groups,
 * CSV and XML file imports, and the parameter and parameter-group sync jobs. `row` flattens one
 * stored parameter into a '|'-joined string of name, status, actif and reference units 1, 2 and 6.
 * concat_ws skips null columns, so the number of separators depends on which columns are set;
 * assertions compare whole strings. clean runs after each test and removes every parameter, group
 * and selection row. It also removes usage rows in the codes the tests use.
 */
import anorm._
import anorm.SqlParser._
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting._
import fr.aquasys.rabbitmq.domain.JobInput
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import play.api.libs.json.{JsValue, Json}
import support.{Broadcasts, JobLogs, TestApp}
import synchro.{JobSynchroParameters, JobSynchroParametersGroup}

class ParametersTest {
  private val module = TestApp.inject[ParametersModuleController]
  private def call(key: String, body: JsValue): JsValue = TestApp.routeJson(module, key, body)
  /**
   * Lists the "code" fields of a listing route's answer in the order returned.
   */
  private def codes(key: String) = (call(key, Json.obj()) \\ "code").map(_.as[String]).toList
  /**
   * singleOpt gives None when no parameter has that code.
   */
  private def row(code: String) = TestApp.sql { implicit c =>
    SQL"""select concat_ws('|', nom, statut, actif, unitereference1, unitereference2, unitereference6) from analyses_parametres
          where code = $code""".as(scalar[String].singleOpt)
  }
  /**
   * Builds an import request: insertOrUpdate decides whether existing codes are overwritten, while
   * actifAuto and usage are fixed for every import here.
   */
  private def file(content: String, update: Boolean) =
    Json.obj("fileContent" -> content, "insertOrUpdate" -> update, "actifAuto" -> true, "usage" -> false)

  @AfterEach def clean(): Unit = TestApp.sql { implicit c =>
    Seq("analyses_parametres", "analyses_groupes", "analyses_groupes_parametres", "analyses_selections_parametres", "analyses_selections")
      .foreach(table => SQL(s"delete from $table").executeUpdate())
    SQL"delete from chroniques_analyses where codeparametre like '90%'".executeUpdate()
    SQL"delete from qualitometres_operations_resultats where codeparametre between 9000 and 9099".executeUpdate()
    SQL"delete from qualitometres_points_operations_env where parametre between 9000 and 9099".executeUpdate()
  }

  @Test def parameterRoutes(): Unit = {
    // calculate "1" is what puts 9001 in the CALCULATE_ALL_READ list below; typeParam INSTALLATION
    // does the same for 9002 in the installation list.
    assertEquals(Json.toJson(1), call(PARAMETER_CREATE, Json.obj("code" -> "9001", "name" -> "Nitrates", "calculate" -> "1")))
    assertEquals(Json.toJson(1), call(PARAMETER_CREATE, Json.obj("code" -> "9002", "typeParam" -> "INSTALLATION")))
    assertEquals(Json.toJson(1), call(PARAMETER_UPDATE, Json.obj("code" -> "9001", "name" -> "Nitrites", "calculate" -> "1")))
    assertEquals(Json.toJson(2), call(PARAMETER_COUNT, Json.obj()))
    assertEquals("Nitrites", (call(PARAMETER_READ, Json.obj("code" -> "9001")) \ "name").as[String])
    assertEquals(List("9001", "9002"), codes(PARAMETER_ALL_READ))
    assertEquals(List("9001"), codes(PARAMETER_CALCULATE_ALL_READ))
    assertEquals(List("9002"), codes(INSTALLATION_PARAMETER_ALL_READ))

    TestApp.sql { implicit c =>
      SQL"insert into chroniques_analyses(codeparametre) values ('9001')".executeUpdate()
      SQL"insert into qualitometres_operations_resultats(codeparametre) values (9001)".executeUpdate()
      SQL"insert into qualitometres_points_operations_env(parametre) values (9001)".executeUpdate()
    }
    // Each of the three tables above now has one row referencing 9001, so the usage count is 3.
    assertEquals(Json.toJson(3), call(PARAMETER_COUNT_DELETE, Json.obj("code" -> "9001")))
    assertEquals(Json.toJson(3), call(PARAMETER_REPLACE, Json.obj("code" -> "9001", "replaceCode" -> "9002")))
    assertEquals(Json.toJson(0), call(PARAMETER_COUNT_DELETE, Json.obj("code" -> "9001")))
    assertEquals(Json.toJson(3), call(PARAMETER_COUNT_DELETE, Json.obj("code" -> "9002")))
    // Purge removes only 9001, which the replace left unused, and answers 1.
    assertEquals(Json.toJson(1), call(PARAMETER_PURGE, Json.obj("user" -> "admin")))
    // Once the purge has returned, the running check answers false.
    assertEquals(Json.toJson(false), call(PARAMETER_PURGE_IS_RUNNING, Json.obj("user" -> "admin")))
    assertEquals(Some("1"), (call(PARAMETER_READ, Json.obj("code" -> "9002")) \ "active").asOpt[String])
    assertEquals(Json.toJson(1), call(PARAMETER_DELETE, Json.obj("code" -> "9002")))
    assertEquals(Json.toJson(0), call(PARAMETER_COUNT, Json.obj()))
    // A parameter body without a code and a group delete without an id are both refused with 400.
    assertEquals(400, (call(PARAMETER_CREATE, Json.obj("name" -> "no code")) \ "code").as[Int])
    assertEquals(400, (call(PARAMETER_GROUP_DELETE, Json.obj()) \ "code").as[Int])
  }

  @Test def selectionAndGroupRoutes(): Unit = {
    // The counts fit one selection or group row plus one row per linked parameter: 1 + 2 = 3 on
    // create, 1 + 1 = 2 on the update and the delete.
    assertEquals(Json.toJson(3), call(PARAMETER_SELECTION_CREATE, Json.obj("name" -> "Nutrients", "parameters" -> Seq("9001", "9002"))))
    assertEquals(List(Json.arr("9001", "9002")), (call(PARAMETER_SELECTION_ALL_READ, Json.obj()) \\ "parameters").toList)
    val group = Json.obj("id" -> 901, "name" -> "Metals")
    assertEquals(Json.toJson(3), call(PARAMETER_GROUP_CREATE, Json.obj("parameterGroup" -> group, "links" -> Seq("9001", "9002"))))
    // The update replaces the link list, so only 9002 stays linked to group 901.
    assertEquals(Json.toJson(2), call(PARAMETER_GROUP_UPDATE, Json.obj("parameterGroup" -> (group + ("name" -> Json.toJson("Heavy metals"))), "links" -> Seq("9002"))))
    assertEquals(Json.arr(Json.obj("id" -> 901, "name" -> "Heavy metals")), call(PARAMETER_GROUP_ALL_READ, Json.obj()))
    assertEquals(Json.arr(Json.obj("groupId" -> 901, "parameterCode" -> "9002")), call(PARAMETER_GROUP_LINK_ALL_READ, Json.obj()))
    // Group 901 reports 1 usage, matching its single remaining link.
    assertEquals(Json.arr(Json.obj("id" -> 901, "usages" -> 1)), call(PARAMETER_GROUP_USAGES_ALL_READ, Json.obj()))
    assertEquals(Json.toJson(2), call(PARAMETER_GROUP_DELETE, Json.obj("id" -> 901)))
    assertEquals(Json.arr(), call(PARAMETER_GROUP_LINK_ALL_READ, Json.obj()))
  }

  @Test def csvAndXmlImports(): Unit = {
    // Semicolon-separated with a header row; status is given as a label.
    val csv = "CdParametre;NomParametre;StParametre\n9101;Alpha;Validé\n9102;Beta;Gelé\n"
    assertEquals(Json.toJson(2), call(REFERENTIAL_PARAMETER_IMPORT_CSV, file(csv, update = false)))
    // Without insertOrUpdate, existing codes are skipped, so a changed name inserts or updates
    // nothing.
    assertEquals(Json.toJson(0), call(REFERENTIAL_PARAMETER_IMPORT_CSV, file(csv.replace("Alpha", "Alef"), update = false)))
    assertEquals(Json.toJson(2), call(REFERENTIAL_PARAMETER_IMPORT_CSV, file(csv.replace("Alpha", "Alef"), update = true)))
    // Validé is stored as status "2" and actif as "0".
    assertEquals(Some("Alef|2|0"), row("9101"))
    val units = "<UniteReference><CdUniteReference>162</CdUniteReference></UniteReference><UniteReference><CdUniteReference>133</CdUniteReference></UniteReference>"
    val xml = s"<REFERENTIEL><Parametre><CdParametre>9103</CdParametre><NomParametre>Gamma</NomParametre><StParametre>Provisoire</StParametre>" +
      s"<ParametreChimique><ParChimiqueQuant>$units</ParChimiqueQuant></ParametreChimique></Parametre>" +
      "<Parametre><CdParametre>9102</CdParametre><NomParametre>Bet</NomParametre></Parametre>" +
      // One reference unit reads as a list of one.
      "<Parametre><CdParametre>9104</CdParametre><NomParametre>Delta</NomParametre><ParametreChimique><ParChimiqueQuant>" +
      "<UniteReference><CdUniteReference>133</CdUniteReference></UniteReference></ParChimiqueQuant></ParametreChimique></Parametre>" +
      "<Parametre><CdParametre>9105</CdParametre><NomParametre>Epsilon</NomParametre><ParametreMicrobiologique>" +
      "<UniteReference><CdUniteReference>21</CdUniteReference></UniteReference></ParametreMicrobiologique></Parametre></REFERENTIEL>"
    // 9102 already exists from the CSV import, so without the update flag only 9103, 9104 and 9105
    // are written.
    assertEquals(Json.toJson(3), call(REFERENTIAL_PARAMETER_IMPORT_XML, file(xml, update = false)))
    assertEquals(Json.toJson(4), call(REFERENTIAL_PARAMETER_IMPORT_XML, file(xml, update = true)))
    // Provisoire becomes status "1", and the two units fill reference columns 1 and 2 in document
    // order.
    assertEquals(Some("Gamma|1|0|162|133"), row("9103"))
    // A microbiological parameter's unit sits directly under ParametreMicrobiologique without a
    // quant wrapper, and is still read into the first reference column.
    assertEquals((Some("Delta||0|133"), Some("Epsilon||0|21")), (row("9104"), row("9105")))
    // 9102's XML record has no status, and the status set by the CSV import does not survive the
    // update.
    assertEquals(Some("Bet||0"), row("9102"))
    // Truncated XML is refused with 400, and so is a CSV body missing the other import fields.
    assertEquals(400, (call(REFERENTIAL_PARAMETER_IMPORT_XML, file("<Parametre>", update = true)) \ "code").as[Int])
    assertEquals(400, (call(REFERENTIAL_PARAMETER_IMPORT_CSV, Json.obj("fileContent" -> csv)) \ "code").as[Int])
  }

  @Test def parametersJobWritesEachFamilysUnits(): Unit = {
    val job = TestApp.inject[JobSynchroParameters]
    def unit(code: Int) = Json.obj("CdUniteReference" -> code.toString)
    // Each record uses a different family wrapper; 9204's single unit is a JSON object rather than
    // an array, and 9201 is the only record with seven units.
    TestApp.serve("data/referential/allparametre" -> Json.arr(
      Json.obj("CdParametre" -> "9201", "NomParametre" -> "Chem", "StParametre" -> "Validé",
        "ParametreChimique" -> Json.obj("ParChimiqueQuant" -> Json.obj("UniteReference" -> (1 to 7).map(unit)))),
      Json.obj("CdParametre" -> "9202", "StParametre" -> "Gelé", "ParametreMicrobiologique" -> Json.obj("UniteReference" -> Seq(unit(21)))),
      Json.obj("CdParametre" -> "9203", "StParametre" -> "Other", "ParametrePhysique" -> Json.obj("ParPhysiqueQuant" -> Json.obj("UniteReference" -> Seq(unit(31), unit(32))))),
      Json.obj("CdParametre" -> "9204", "ParametreEnvironnemental" -> Json.obj("ParEnvQuant" -> Json.obj("UniteReference" -> unit(41))))
    ).toString())
    // Only 9201 exists before the job runs, so the first run can update only that code.
    TestApp.sql { implicit c => SQL"insert into analyses_parametres(code, nom) values ('9201', 'Old')".executeUpdate() }
    // The broadcast count before the runs shows that the first run, with one update and no
    // inserts, sends nothing; the second run, which inserts, sends SSE_PARAMETER_REFRESH.
    val before = Broadcasts.sent.size
    job.execute(SYNCHROJOB_PARAMETRE, JobInput(1001, None, Some("admin")))
    assertEquals(("success", "Sync finished with 1 updates and 0 inserts."), JobLogs.of(1001).last)
    assertEquals(None, row("9202"))
    assertEquals(before, Broadcasts.sent.size)
    job.execute(SYNCHROJOB_PARAMETRE, JobInput(1002, Some(Seq("""{"insertAllDataBanq":true}""")), Some("sync")))
    assertEquals(("success", "Sync finished with 1 updates and 3 inserts."), JobLogs.of(1002).last)
    assertTrue(Broadcasts.sent.drop(before).contains("SSE_PARAMETER_REFRESH"))
    // For 9201, "Chem|2|0|1|2|6" holds the name, Validé as "2", actif "0", then units 1, 2 and 6,
    // because `row` reads only reference columns 1, 2 and 6 of the seven units served.
    assertEquals(Seq(Some("Chem|2|0|1|2|6"), Some("3|0|21"), Some("|0|31|32"), Some("|0|41")), Seq("9201", "9202", "9203", "9204").map(row))
    // The register entry is stamped with status "2" and the second run's user, "sync".
    assertEquals(Some("2|sync"), TestApp.sql { implicit c =>
      SQL"select concat_ws('|', statut, utilisateur) from referentiels_sandre where code = 'PARAMETRES'".as(scalar[String].singleOpt)
    })
  }

  @Test def groupsJobWritesFathersAndStopsOnNonNumericCode(): Unit = {
    val job = TestApp.inject[JobSynchroParametersGroup]
    // Group 92 has no name, an unrecognised status label and father 91.
    TestApp.serve("data/referential/allgroupparametre" -> Json.arr(
      Json.obj("CdGroupeParametres" -> "91", "NomGroupeParametres" -> "Root", "StGroupeParametres" -> "Validé"),
      Json.obj("CdGroupeParametres" -> "92", "StGroupeParametres" -> "Other", "GroupeParametresPere" -> Json.obj("CdGroupeParametres" -> "91"))
    ).toString())
    job.execute(SYNCHROJOB_PARAMETERGROUP, JobInput(1003, Some(Seq("""{"insertAllDataBanq":true}""")), Some("sync")))
    assertEquals(("success", "Sync finished with 0 updates and 2 inserts."), JobLogs.of(1003).last)
    // The coalesce calls turn a missing name into '-' and a missing father into 0; Validé is
    // stored as "2", while "Other" is stored as given.
    assertEquals(List("91|Root|2|0", "92|-|Other|91"), TestApp.sql { implicit c =>
      SQL"select concat_ws('|', id, coalesce(nom, '-'), statut, coalesce(idpere, 0)) from analyses_groupes order by id".as(scalar[String].*)
    })
    assertEquals(Some("2|sync"), TestApp.sql { implicit c =>
      SQL"select concat_ws('|', statut, utilisateur) from referentiels_sandre where code = 'GROUPEPARAMETRES'".as(scalar[String].singleOpt)
    })
    // A non-numeric group code makes the next run end in error, with a last log message that names
    // the code.
    TestApp.serve("data/referential/allgroupparametre" -> """[{"CdGroupeParametres": "A1"}]""")
    job.execute(SYNCHROJOB_PARAMETERGROUP, JobInput(1004, None, Some("admin")))
    assertEquals("error", JobLogs.of(1004).last._1)
    assertTrue(JobLogs.of(1004).last._2.contains("A1"))
  }
}
