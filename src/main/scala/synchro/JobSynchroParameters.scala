/*
 * Runs a job that downloads the full parameter list from a remote referential over HTTP, decodes
 * the JSON into ParametreSandre values and mirrors them into the analyses_parametres table.
 * execute reads an optional insertAllDataBanq flag from the first job filter, fetches and decodes
 * the list, then passes it to synchro. synchro updates each existing code and inserts missing ones
 * only when the flag is true, all in one transaction, before recomputing the actif column. Each
 * outcome is logged through JobLogUtil under the job execution id, and after a sync the PARAMETRES
 * referential entry is stamped with status 2, the current time and the calling user.
 */
package synchro

import java.sql.Connection

import anorm.SqlStringInterpolation
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.parameter.itf.ParameterDao
import fr.aquasys.rabbitmq.api.constant.{ReferencialRouting, SSERouting}
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{LogUtil, SSEUtil}
import fr.aquasys.utils.{DateUtil, JobLogUtil}
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsPath, JsResultException, Json, Reads}
import play.api.libs.ws.WSClient
import parameter.model.UnitCallInput
import sandre.dao.ReferentialSandreCodeDao
import synchro.domain.parameter.ParametreSandre

import scala.concurrent.duration._
import scala.concurrent.Await
import scala.util.Try

@Singleton
class JobSynchroParameters @Inject()(implicit ws: WSClient, JobLogUtil: JobLogUtil,
                                     referentialSandreCodeDao: ReferentialSandreCodeDao, parameterDao: ParameterDao,
                                     SSEUtil: SSEUtil, db: Database, LogUtil: LogUtil) extends Model {

  override def getRoutingKey(): String = ReferencialRouting.SYNCHROJOB_PARAMETRE

  /**
   * An absent or null field gives None, while a value that is not a boolean fails validation and
   * ends the job with an ERROR log.
   */
  val jsonRead: Reads[Option[Boolean]] = (JsPath \ "insertAllDataBanq").readNullable[Boolean]

  /**
    * Job which fetches parameters from the referential service and synchronizes them into the database
    * @param routingKey parameters routing key in param of the job
    * @param jobInput contains all the json body
    */
  override def execute(routingKey: String, jobInput: JobInput): Unit = {
    val jobExecutionId = jobInput.jobExecutionId

    // Only the first filter string is parsed; when there are no filters it falls back to an empty
    // JSON object, which yields None, so inserts stay off. Text that is not valid JSON makes
    // Json.parse throw here, outside the try below.
    Json.parse(jobInput.filters.getOrElse(List("{}")).headOption.getOrElse("{}")).validate[Option[Boolean]](jsonRead)
      .fold(
        errors => JobLogUtil.log(jobExecutionId, JobState.ERROR, "error on parsing job params : " + errors, ""),
        insertAllDataBanq => {
          // A user is required on the input: without one this throws here, before the try, so the
          // handler below does not log it as a job error.
          val user = jobInput.user.get
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Call refcentral to sync parameters..." , "")

          // The base URL comes from the AQUA6BO_URL environment variable, with a fixed default
          // when it is unset.
          val url = sys.env.getOrElse("AQUA6BO_URL", "https://refcentral.example") + "/data/referential/allparametre"

          try {
            // Blocks the job thread for up to five minutes. The same limit is set on the request
            // and on the Await, so a timeout surfaces as an exception handled by the catch below.
            val res = Await.result(
              ws.url(url).withHeaders(("Authorization", "AUTH_TOKEN_PLACEHOLDER")).withRequestTimeout(5.minutes).get,
              5.minutes
            )
            // The body is parsed whatever the HTTP status; a body that is not JSON throws and
            // lands in the catch.
            val samples = res.json
            // A parse failure is logged and ends the job in error: no sync, no stamp.
            val tabParam = samples.validate(Reads.traversableReads[Seq,ParametreSandre](implicitly, ParametreSandre.writes))
              .fold(
                errors => {
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing RefCentral result : " + errors, "")
                  throw JsResultException(errors)
                }, //failure
                (param) => param //success
              )
            JobLogUtil.log(jobExecutionId, JobState.INFO, tabParam.length + " parameters fetched, begin sync...",  "")

            // The progress base is the fetched count, in both modes, as the progress index runs
            // over every fetched item. Example: 5000 fetched, index 2000 gives 40.
            val nbTotal = tabParam.length

            // contains(true) enables inserts only when the flag was present and true. The
            // percentage uses integer division, so index 1000 of 3000 reports 33.
            val result = synchro(tabParam, insertAllDataBanq.contains(true),
              Some((progress : Int) => JobLogUtil.log(jobExecutionId, JobState.PROGRESS, (if (nbTotal != 0) progress*100/nbTotal else 0).toString , "")))
            // NOTHING_TO_DO is chosen only when both counts are zero, for example after an empty
            // fetch, or when inserts are off and no fetched code exists locally. Every existing
            // code counts as one update, whether or not its values changed.
            JobLogUtil.log(jobExecutionId, if(result._1 == 0 && result._2 == 0) JobState.NOTHING_TO_DO else JobState.SUCCESS, s"Sync finished with ${result._1} updates and ${result._2} inserts.",  "")

            // Runs only after synchro has committed. If no PARAMETRES entry exists, nothing is
            // stamped, and the result of the update is discarded.
            referentialSandreCodeDao.get("PARAMETRES").map(ref => {
              val copyRef = ref.copy(status = Some("2"), updateDate = Some(new DateTime()), user = Some(user))
              referentialSandreCodeDao.update(copyRef)
            })
          } catch {
            // Catches every Throwable from the fetch, the decoding, the sync and the stamp,
            // including the JsResultException thrown above, so execute returns normally. A failure
            // inside synchro has already rolled its transaction back.
            case (e: Throwable) =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during job : " + e.getMessage,  "")
              LogUtil.printError(e)
              e.printStackTrace()
          }
        }
      )
  }

  /**
    * Compare each parameter of the list to parameters stored in BDD, update it if it has to be.
    * Insert it if it doesn't exist and if @insertAndUpdate = true
    * @param listParam A sequence containing each parameter fetched from the referential service
    * @param insertandupdate True if parameter doesn't exist in database and has to be created, otherwise false
    * @return Tuple : (NUMBER OF UPDATES, NUMBER OF INSERTS)
    */
  def synchro(listParam: Seq[ParametreSandre], insertandupdate: Boolean, progress: Option[Int => Unit] = None): (Int,Int) = {
    // Updates, inserts and the actif recomputation share one connection and commit together; any
    // exception rolls back the whole batch.
    val result = db.withTransaction { implicit c: Connection =>
      val result = listParam.zipWithIndex.foldLeft((0,0))((acc, elem) => {
        val param = elem._1
        val idx = elem._2
        // Progress is reported at indices 0, 1000, 2000 and so on, before the item at that index
        // is written, so the last report stays below 100.
        if(idx % 1000 == 0 && progress.isDefined) {
          progress.get.apply(idx)
        }
        // Existence is checked one code at a time on the transaction's connection, so each
        // parameter costs one lookup plus one write.
        parameterDao.getWC(param.CdParametre) match {
          case Some(_) => updateWithConnection(param); (acc._1 + 1, acc._2)
          case None => if (insertandupdate) {insertWithConnection(param); (acc._1, acc._2 + 1) } else acc
        }
      })

      // Recomputed on every run, even when nothing was written, because it depends on other tables
      // rather than on the fetched list.
      updateActives()
      result
    }
    // Only inserts trigger the refresh broadcast, once committed. Runs made only of updates send nothing.
    if (result._2 > 0) {
      SSEUtil.broadcast(SSERouting.SSE_PARAMETER_REFRESH, "")
    }
    result
  }

  /**
   * Returns the affected row count, which synchro ignores. The units come from the first family
   * that yields a list, tried in the order chemical, microbiological, physical, environmental; the
   * environmental family gives a single unit, wrapped in a Seq.
   */
  def updateWithConnection(parameter: ParametreSandre)(implicit c: Connection): Int = {
    //Get units from one of the possible families
    val units: Seq[UnitCallInput] = Try(parameter.ParametreChimique.get.ParChimiqueQuant.get.UniteReference.get).toOption
      .getOrElse(Try(parameter.ParametreMicrobiologique.get.UniteReference.get).toOption
        .getOrElse(Try(parameter.ParametrePhysique.get.ParPhysiqueQuant.get.UniteReference.get).toOption
          .getOrElse(Try(Seq(parameter.ParametreEnvironnemental.get.ParEnvQuant.get.UniteReference.get)).toOption
            .getOrElse(Seq()))))

    //Get each units from found units
    val unit1 = Try(units.head.CdUniteReference).toOption.map(_.toString)
    // Missing positions become None, so two units fill unitereference1 and 2 and write NULL to
    // columns 3 to 6; units past the sixth are dropped.
    val unit2 = Try(units(1).CdUniteReference).toOption.map(_.toString)
    val unit3 = Try(units(2).CdUniteReference).toOption.map(_.toString)
    val unit4 = Try(units(3).CdUniteReference).toOption.map(_.toString)
    val unit5 = Try(units(4).CdUniteReference).toOption.map(_.toString)
    val unit6 = Try(units(5).CdUniteReference).toOption.map(_.toString)

    // An unknown label or a missing status stores an empty string rather than NULL.
    val statut = parameter.StParametre match {
      case Some(x) => x match {
        case "Proposition" => "0"
        case "Provisoire" => "1"
        case "Validé" => "2"
        case "Gelé" => "3"
        case _ => ""}
      case None => ""
    }

    //Update all informations about current parameter
    SQL"""
                 update analyses_parametres set
                 nom = ${parameter.NomParametre},
                 statut = $statut,
                 datecreation = ${DateUtil.formatDate(parameter.DateCreationParametre).map(date => date.toDate)},
                 datemodification = ${DateUtil.formatFullDate(parameter.DateMajParametre).map(date => date.toDate)},
                 auteur = ${parameter.AuteurParametre},
                 libellecourt = ${parameter.LbCourtParametre},
                 libellelong = ${parameter.LbLongParametre},
                 definition = ${parameter.DfParametre},
                 calcule = ${parameter.ParametreCalcule},
                 unitereference1 = $unit1,
                 unitereference2 = $unit2,
                 unitereference3 = $unit3,
                 unitereference4 = $unit4,
                 unitereference5 = $unit5,
                 unitereference6 = $unit6
                 where code = ${parameter.CdParametre}""".executeUpdate()
  }

  /**
   * Returns 1 with the affected row count, which synchro ignores.
   */
  def insertWithConnection(parameter: ParametreSandre)(implicit c: Connection): (Int,Int) = {
    //Get units from one of the possible families
    val units: Seq[UnitCallInput] = Try(parameter.ParametreChimique.get.ParChimiqueQuant.get.UniteReference.get).toOption
      .getOrElse(Try(parameter.ParametreMicrobiologique.get.UniteReference.get).toOption
        .getOrElse(Try(parameter.ParametrePhysique.get.ParPhysiqueQuant.get.UniteReference.get).toOption
          .getOrElse(Try(Seq(parameter.ParametreEnvironnemental.get.ParEnvQuant.get.UniteReference.get)).toOption
            .getOrElse(Seq()))))

    //Get each units from found units
    val unit1 = Try(units.head.CdUniteReference).toOption.map(_.toString)
    // Each index lookup is wrapped in Try, so an empty unit list inserts NULL in all six unit
    // columns instead of failing.
    val unit2 = Try(units(1).CdUniteReference).toOption.map(_.toString)
    val unit3 = Try(units(2).CdUniteReference).toOption.map(_.toString)
    val unit4 = Try(units(3).CdUniteReference).toOption.map(_.toString)
    val unit5 = Try(units(4).CdUniteReference).toOption.map(_.toString)
    val unit6 = Try(units(5).CdUniteReference).toOption.map(_.toString)

    // Same mapping as in the update, so both paths store the same code for a given label:
    // Proposition 0, Provisoire 1, Validé 2, Gelé 3.
    val statut = parameter.StParametre match {
      case Some(x) => x match {
      case "Proposition" => "0"
      case "Provisoire" => "1"
      case "Validé" => "2"
      case "Gelé" => "3"
      case _ => ""}
      case None => ""
    }

    //Insert all informations about current parameter
    val result = SQL"""INSERT INTO analyses_parametres(code,
                    nom, statut, datecreation,
                    datemodification, auteur, libellecourt, libellelong, definition,
                    calcule, unitereference1, unitereference2, unitereference3,
                    unitereference4, unitereference5, unitereference6)
                VALUES (
                ${parameter.CdParametre},
                ${parameter.NomParametre},
                $statut,
                ${DateUtil.formatDate(parameter.DateCreationParametre).map(date => date.toDate)},
                ${DateUtil.formatFullDate(parameter.DateMajParametre).map(date => date.toDate)},
                ${parameter.AuteurParametre},
                ${parameter.LbCourtParametre},
                ${parameter.LbLongParametre},
                ${parameter.DfParametre},
                ${parameter.ParametreCalcule},
                $unit1,
                $unit2,
                $unit3,
                $unit4,
                $unit5,
                $unit6
            )""".executeUpdate()
    (1, result)
  }

  /**
   * Sets actif to '1' for every code referenced in any of the three result tables and to '0' for
   * all others, rewriting every row of analyses_parametres on each call. The numeric parameter
   * columns are cast to varchar so they compare as text with code.
   */
  def updateActives()(implicit c: Connection): Unit = {
    SQL"""
            UPDATE analyses_parametres
            SET actif = CASE
                WHEN code IN (
                    SELECT distinct parametre::varchar AS code
                    FROM qualitometres_points_operations_env
                    WHERE parametre IS NOT NULL

                    UNION

                    SELECT distinct codeparametre AS code
                    FROM chroniques_analyses
                    WHERE codeparametre IS NOT NULL

                    UNION

                    SELECT distinct codeparametre::varchar AS code
                    FROM qualitometres_operations_resultats
                    WHERE codeparametre IS NOT NULL
                )
                    THEN '1'
                ELSE '0'
            END
           """.executeUpdate()
  }
}
