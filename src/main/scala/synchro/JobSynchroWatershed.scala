/*
 * Synchronises the local watershed table with two lists fetched from a remote referential service:
 * main watersheds and sub-watersheds. A RabbitMQ job handler reads an optional insert flag from
 * the job filters, downloads both lists and parses them into Sandre models. It then passes them to
 * synchro, which updates or inserts rows in bassins_versants inside a single transaction. Progress
 * and results go to the job log, and on success the BASSINS_VERSANTS referential entry gets a new
 * update date, a status and the requesting user.
 */
package synchro

import java.sql.Connection

import anorm._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.watershed.model.Watershed
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json._
import play.api.libs.ws.WSClient
import sandre.dao.ReferentialSandreCodeDao
import synchro.domain.{SsWaterShedSandre, WaterShedSandre}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/**
  * Job used to synchronize watersheds and sub-watersheds on RabbitMQ
  */
@Singleton
class JobSynchroWatershed @Inject() (
  implicit ws: WSClient,
  JobLogUtil: JobLogUtil,
  referentialSandreCodeDao: ReferentialSandreCodeDao,
  db: Database,
  LogUtil : LogUtil
) extends Model {

  /**
   * A missing or null key yields None, which execute later treats as false, so by default only
   * existing codes are updated.
   */
  val jsonRead: Reads[Option[Boolean]] = (JsPath \ "insertAllDataBanq").readNullable[Boolean]

  override def getRoutingKey(): String = ReferencialRouting.SYNCHROJOB_BASSINDCE

  /**
   * singleOpt gives None when no row matches and throws if several rows share the code.
   */
  def getbyCode(id : String)(implicit c: Connection): Option[Watershed]= {
    SQL"select * from bassins_versants where code=$id".as(Watershed.parser.singleOpt)
  }

  override def execute(routingKey: String, jobInput: JobInput): Unit = {

    val jobExecutionId = jobInput.jobExecutionId

      // Only the first filter string is parsed; no filters at all, or an empty list, both fall
      // back to "{}", meaning no flag.
      Json.parse(jobInput.filters.getOrElse(List("{}")).headOption.getOrElse("{}")).validate[Option[Boolean]](jsonRead)
        .fold(
          errors => JobLogUtil.log(jobExecutionId, JobState.ERROR, "error on parsing job params : " + errors, ""),
          insertAllDataBanq => {
            // The user is only needed at the end, to stamp the referential entry.
            val user = jobInput.user.get
            try {

              JobLogUtil.log(jobExecutionId, JobState.INFO, "Call aqua6bo to sync watersheds with url : " + sys.env.getOrElse("AQUA6BO_URL", "https://referential.example") + "/data/referential/allwatershed", "")

              val url = sys.env.getOrElse("AQUA6BO_URL", "https://referential.example") + "/data/referential/allwatershed"
              // The call blocks this thread for up to five minutes; a timeout throws and is
              // handled by the catch below.
              val res = Await.result(ws.url(url).withHeaders("Authorization" -> "AUTHORIZATION_PLACEHOLDER").withRequestTimeout(5.minutes).get(), 5.minutes)

              val samples: JsValue = res.json

              // A parse failure is logged and ends the run in error: nothing is synced and the
              // referential's synchro date is left unchanged.
              val tabWatershed: Seq[WaterShedSandre] = samples.validate[Seq[WaterShedSandre]].fold(
                error => {
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing Aqua6BO result : " + error.toString(), "")
                  throw JsResultException(error)
                },
                validate => validate
              )
              JobLogUtil.log(jobExecutionId, JobState.INFO, tabWatershed.length + " watersheds fetched", "")
              // PROGRESS 50 marks the end of the first of two fetches.
              JobLogUtil.log(jobExecutionId, JobState.PROGRESS, "50", "")
              JobLogUtil.log(jobExecutionId, JobState.INFO, "Call aqua6bo to sync watersheds with url : " + sys.env.getOrElse("AQUA6BO_URL", "https://referential.example") + "/data/referential/allsswatershed", "")

              val url2 = sys.env.getOrElse("AQUA6BO_URL", "https://referential.example") + "/data/referential/allsswatershed"
              val res2 = Await.result(ws.url(url2).withHeaders("Authorization" -> "AUTHORIZATION_PLACEHOLDER").withRequestTimeout(5.minutes).get(), 5.minutes)

              val tabSsWatershed: Seq[SsWaterShedSandre] = res2.json.validate[Seq[SsWaterShedSandre]].fold(
                error => {
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing Aqua6BO result : " + error.toString(), "")
                  throw JsResultException(error)
                },
                validate => validate
              )
              JobLogUtil.log(jobExecutionId, JobState.INFO, tabSsWatershed.length + " watersheds fetched, begin sync...", "")
              // If synchro throws, the whole transaction is rolled back and the catch logs the
              // error.
              val result = synchro(tabWatershed, tabSsWatershed, insertAllDataBanq.getOrElse(false))
              // Empty lists end as NOTHING_TO_DO, since both counts stay zero.
              JobLogUtil.log(jobExecutionId, if (result._1 == 0 && result._2 == 0) JobState.NOTHING_TO_DO else JobState.SUCCESS, "Sync finished with " + result._1 + " updates and " + result._2 + " inserts.", "")

              // This is reached only if both fetches, both parses and synchro all succeed.
              referentialSandreCodeDao.get("BASSINS_VERSANTS").foreach(ref => {
                val copyRef = ref.copy(updateDate = Some(new DateTime()),status = Some("2"),user = Some(user))
                referentialSandreCodeDao.update(copyRef)
              })

            } catch {
              // Every failure is logged here, so execute returns normally even when the run fails.
              case e: Throwable =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during job : " + e.getMessage, "")
                LogUtil.printError(e)
                e.printStackTrace()
            }
          }
        )
  }

  /**
   * Returns (updates, inserts) summed over both lists, which share the bassins_versants table
   * keyed by code. Example: 3 watersheds, 2 of them already stored. With insertandupdate false the
   * result is (2, 0); with it true the result is (2, 1).
   */
  def synchro(listwatershed : Seq[WaterShedSandre],listSswatershed: Seq[SsWaterShedSandre],insertandupdate : Boolean):(Int, Int) = {
    db.withTransaction { implicit c =>
      val result =listwatershed.foldLeft((0, 0))((acc, wm) => {
        // A watershed without a code makes get throw, which rolls back every change made so far.
        getbyCode(wm.CdEuBassinDCE.get) match {
          case Some(x) => {
            updateWithConnection(wm)
            (acc._1 + 1, acc._2)
          }
          case None => {
            if (insertandupdate) {
              insertWithConnection(wm)
              (acc._1, acc._2 + 1)
            }else{
              acc
            }
          }
        }
      })
        // This runs after the first loop on the same connection. A sub-watershed whose code was
        // just inserted as a watershed is found here and counted as an update.
        val result2=listSswatershed.foldLeft((0, 0))((acc, wm) => {
          getbyCode(wm.CdEuSsBassinDCEAdmin) match {
            case Some(x) => {
              updateWithConnection(wm)
              (acc._1 + 1, acc._2)
            }
            case None => {
              if (insertandupdate) {
                insertWithConnection(wm)
                (acc._1, acc._2 + 1)
              }else{
                acc
              }
            }
          }
        })
      (result._1+result2._1, result._2+result2._2)
    }
  }

  /**
   * The affected-row count is returned, but synchro ignores it and counts one update per match.
   */
  def updateWithConnection(wm: SsWaterShedSandre)(implicit c: Connection) = {
    SQL"""update bassins_versants set
            nom = ${wm.NomSsBassinDCEAdmin}
            where code = ${wm.CdEuSsBassinDCEAdmin}""".executeUpdate()

  }

  /**
   * Returns (1, rows inserted); synchro discards this and increments its own counter.
   */
  def insertWithConnection(wm: SsWaterShedSandre)(implicit c: Connection) = {
    val result = SQL"""insert into  bassins_versants (code, nom) values (
              ${wm.CdEuSsBassinDCEAdmin}  ,  ${wm.NomSsBassinDCEAdmin} )""".executeUpdate()
    (1, result)
  }

  /**
   * Overwrites only the name; the code used as the key stays the same.
   */
  def updateWithConnection(wm: WaterShedSandre)(implicit c: Connection) = {
    SQL"""update bassins_versants set
            nom = ${wm.NomBassinDCE}
            where code = ${wm.CdEuBassinDCE}""".executeUpdate()

  }

  /**
   * Inserts only the code and name columns.
   */
  def insertWithConnection(wm: WaterShedSandre)(implicit c: Connection) = {
    val result = SQL"""insert into  bassins_versants (code, nom) values (
              ${wm.CdEuBassinDCE}  ,  ${wm.NomBassinDCE} )""".executeUpdate()
    (1, result)
  }
}
