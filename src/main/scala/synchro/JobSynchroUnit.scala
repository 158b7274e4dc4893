/*
 * Runs a job that fetches the units referential over HTTP and syncs it into the `analyses_unites`
 * table. `execute` reads an optional insert flag from the job filters, fetches and parses the
 * remote list into `UnitSandre` values, and hands them to `synchro`. `synchro` opens one
 * transaction whose connection is shared implicitly by `updateWithConnection`,
 * `insertWithConnection` and `updateActives`. After commit, it broadcasts a refresh event if any
 * insert happened, and `execute` then stamps the `UNITES` referential record.
 */
package synchro

import java.sql.Connection

import anorm._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.unit.itf.UnitDao
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.{ReferencialRouting, SSERouting}
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{LogUtil, SSEUtil}
import fr.aquasys.utils.JobLogUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsPath, JsResultException, Json, Reads}
import play.api.libs.ws.WSClient
import sandre.dao.ReferentialSandreCodeDao
import synchro.domain.UnitSandre

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class JobSynchroUnit @Inject()(implicit ws: WSClient, JobLogUtil: JobLogUtil,
                               referentialSandreCodeDao: ReferentialSandreCodeDao,
                               unitDao: UnitDao, db: Database,
                               SSEUtil: SSEUtil, LogUtil: LogUtil) extends Model {

  /**
   * A missing `insertAllDataBanq` key yields None, which `execute` turns into false, so the job
   * only updates units that already exist.
   */
  val jsonRead: Reads[Option[Boolean]] = (JsPath \ "insertAllDataBanq").readNullable[Boolean]


  override def getRoutingKey(): String = ReferencialRouting.SYNCHROJOB_UNITE

  override def execute(routingKey: String, jobInput: JobInput): Unit = {
    val jobExecutionId = jobInput.jobExecutionId
    // Only the first filter string is read; with no filters or an empty sequence it parses "{}",
    // which gives a None flag.
    Json.parse(jobInput.filters.getOrElse(Seq("{}")).headOption.getOrElse("{}"))
      .validate[Option[Boolean]](jsonRead)
      .fold(
        error => JobLogUtil.log(jobExecutionId, JobState.ERROR, "error on parsing job params : " + error, ""),
        insertAllDataBanq => {

          val user = jobInput.user.get
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Call aqua6bo to sync units...", "")
          // The base URL comes from the `AQUA6BO_URL` environment variable when set, and the path
          // is always appended to it.
          val url: String = sys.env.getOrElse("AQUA6BO_URL", "https://units-referential.example") + "/data/referential/unites"
          try {
            val f = ws.url(url).withHeaders("Authorization" -> "AUTH_TOKEN_PLACEHOLDER").withRequestTimeout(5.minutes).get()
            // The request timeout and the Await share the same 5-minute limit; a timeout throws
            // and is handled by the catch below.
            val res = Await.result(f, 5.minutes)
            val samples = res.json

            // A parse failure is logged and ends the job in error, before any sync or stamp.
            val tabUnit: Seq[UnitSandre] = samples.validate[Seq[UnitSandre]].fold(
              error => {
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing Aqua6BO result : " + error.toString, "")
                // Throwing skips the sync and the stamp, and the catch logs a second ERROR entry.
                throw JsResultException(error)
              },
              validate => {
                validate
              }
            )

            // The progress denominator is every fetched unit, in both modes, as the progress index
            // runs over all of them.
            val nbTotal = tabUnit.length

            JobLogUtil.log(jobExecutionId, JobState.INFO, tabUnit.length +" units fetched, begin sync...", "")
            // The callback fires at every 1000th index, e.g. 2500 units gives 0, 40 and 80; 100 is
            // never logged here, and the final status line follows instead.
            val result: (Int, Int) = this.synchro(tabUnit, insertandupdate = insertAllDataBanq.getOrElse(false),Some(idx => {
              JobLogUtil.log(jobExecutionId, JobState.PROGRESS, (if (nbTotal == 0) 0 else (idx*100)/nbTotal).toString, "")
            }))
            // NOTHING_TO_DO covers runs with no matching codes in update-only mode, or an empty
            // fetch.
            JobLogUtil.log(jobExecutionId, if (result._1 == 0 && result._2 == 0) JobState.NOTHING_TO_DO else JobState.SUCCESS,
              s"Sync finished with ${result._1} updates and ${result._2} inserts.", "")

            // The stamp is reached only after a sync that did not throw.
            referentialSandreCodeDao.get("UNITES").foreach(ref => {
              val copyRef = ref.copy(updateDate = Some(new DateTime()), user = Some(user), status = Some("2"))
              referentialSandreCodeDao.update(copyRef)
            })

          } catch {
            // Every Throwable is caught, so the job always returns normally after logging.
            case e: Throwable =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during job : " + e.getMessage, "")
              LogUtil.printError(e)
              e.printStackTrace()
          }

        })
  }

  /**
   * Returns (updated count, inserted count).
   */
  def synchro(listUnit: Seq[UnitSandre], insertandupdate: Boolean,progress: Option[Int => Unit] = None): (Int, Int) = {
    // The loop and `updateActives` share one transaction, so any failure rolls back every row
    // written in this run.
    val result = db.withTransaction { implicit c =>
    val result: (Int,Int) = listUnit.zipWithIndex.foldLeft((0, 0)) { case (acc, (unite, idx)) =>
      if(idx%1000 ==0 && progress.isDefined) {
        progress.get(idx)
      }
      // The lookup uses the same connection, so a code repeated in the list is inserted once and
      // then counted as an update.
      unitDao.getUnitWC(unite.code, c) match {
        case Some(_) =>
          updateWithConnection(unite)
          (acc._1 + 1, acc._2)
        // In update-only mode an unknown code is skipped and counted in neither total.
        case _ if insertandupdate =>
            insertWithConnection(unite)
            (acc._1, acc._2 + 1)
        case _ =>
            (acc._1, acc._2 )
      }
    }
      // This runs after all writes, so units inserted in this run also get their `actif` value.
      updateActives()
      result
    }
    // The broadcast happens after commit and only for inserts; updates alone send nothing.
    if(result._2 > 0) { // si un insert a été fait alors diffusé le referential
      SSEUtil.broadcast(SSERouting.SSE_UNIT_REFRESH, "")
    }
    result
  }

  /**
   * Returns the unit code with the affected row count.
   */
  def insertWithConnection(unit: UnitSandre) (implicit c: Connection): (String, Int) = {
    val statut = unit.state match {
      case Some("Proposition") => "0"
      case Some("Provisoire") => "1"
      case Some("Validé") => "2"
      case Some("Gelé") => "3"
      // An absent or unrecognised state is stored as an empty string.
      case _ => ""
    }
    val result : Int = SQL"""INSERT INTO analyses_unites(code,
                    nom, symbole, statut, datecreation, datemodification, auteur, commentaires,
                    nominternational,  codesinternes)
                VALUES (
                ${unit.code},
                ${unit.label},
                ${unit.symbol},
                $statut,
                ${unit.creationDate.map(_.toDate)},
                ${unit.updateDate.map(_.toDate)},
                ${unit.author},
                ${unit.comment},
                ${unit.internationalName},
                ${unit.reference}
                   )""".executeUpdate()
    (unit.code, result)
  }

  /**
   * Matches on code and returns the affected row count, which `synchro` ignores.
   */
  def updateWithConnection(unit: UnitSandre)(implicit c: Connection): Int = {
    val statut = unit.state match {
      case Some("Proposition") => "0"
      case Some("Provisoire") => "1"
      case Some("Validé") => "2"
      case Some("Gelé") => "3"
      case _ => ""
    }
    SQL"""
                update analyses_unites set
                nom = ${unit.label},
                symbole = ${unit.symbol},
                statut = $statut,
                datecreation = ${unit.creationDate.map(_.toDate)},
                datemodification = ${unit.updateDate.map(_.toDate)},
                auteur = ${unit.author},
                commentaires = ${unit.comment},
                nominternational = ${unit.internationalName},
                codesinternes = ${unit.reference}
                where code = ${unit.code}""".executeUpdate()
  }

  /**
   * Rewrites `actif` on every row: '1' when the code appears in any of the four result tables,
   * otherwise '0'; the `::varchar` cast lets that column join the UNION.
   */
  def updateActives()(implicit c: Connection): Unit = {

    SQL"""
            UPDATE analyses_unites
            SET actif = CASE
                WHEN code IN (
                    SELECT distinct codeunite AS code
                    FROM chroniques_analyses
                    WHERE codeunite IS NOT NULL

                    UNION

                    SELECT distinct codeunite AS code
                    FROM qualitometres_operations_resultats
                    WHERE codeunite IS NOT NULL

                    UNION

                    SELECT distinct codeunite::varchar AS code
                    FROM qualitometres_listes
                    WHERE codeunite IS NOT NULL

                    UNION

                    SELECT distinct unite AS code
                    FROM qualitometres_points_operations_env
                    WHERE unite IS NOT NULL
                )
                    THEN '1'
                ELSE '0'
            END
           """.executeUpdate()
  }
}
