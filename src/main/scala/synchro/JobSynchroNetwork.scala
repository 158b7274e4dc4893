/*
 * Synchronises local network rows with a network list fetched over HTTP from a remote referential
 * service. A job message's first filter may carry an "insertAllDataBanq" flag. The job downloads
 * and parses the list, then applies it inside one database transaction. Networks already present
 * by sandre code are updated, and missing ones are inserted only when the flag is true. The update
 * and insert counts are logged, and the "RESEAUX" sandre referential entry is then stamped with
 * the current date, user and status.
 */
package synchro

import java.sql.Connection

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.network.dao.NetworkDao
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{LogUtil, SSEUtil}
import fr.aquasys.utils.JobLogUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsPath, JsResultException, Json, Reads}
import play.api.libs.ws.WSClient
import sandre.dao.ReferentialSandreCodeDao
import synchro.domain.NetworkSandre
import anorm._

import scala.concurrent.Await
import scala.concurrent.duration._

@Singleton
class JobSynchroNetwork @Inject() (implicit ws : WSClient, JobLogUtil: JobLogUtil, referentialSandreCodeDao:
ReferentialSandreCodeDao,
                                   SSEUtil: SSEUtil, NetworkDao: NetworkDao, db: Database, LogUtil: LogUtil)
  extends Model {

  override def getRoutingKey(): String = ReferencialRouting.SYNCHROJOB_NETWORK

  val jsonRead: Reads[Option[Boolean]] = (JsPath \ "insertAllDataBanq").readNullable[Boolean]

  override def execute(routingKey: String, jobInput: JobInput): Unit = {
    val jobExecutionId = jobInput.jobExecutionId
    // With no filters, or an empty filter list, the parsed text is "{}". The flag is then absent,
    // reads as None, and later defaults to false.
    Json.parse(jobInput.filters.getOrElse(Seq("{}")).headOption.getOrElse("{}")).validate(jsonRead).fold(
      error => {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, s"error on parsing job params : $error", "")
      }, insertAllDataBanq => {
        val user: String = jobInput.user.get

        JobLogUtil.log(jobExecutionId, JobState.INFO, "Call aqua6bo to sync networks...", "")

        val url = sys.env.getOrElse("AQUA6BO_URL", "https://referential-service.example") + "/data/referential/networks"

        try {
          // The request timeout and the Await bound are both five minutes, so a slow call fails
          // here instead of blocking the job thread indefinitely.
          val res = Await.result(ws.url(url).withHeaders(("Authorization", "<AUTH_TOKEN>")).withRequestTimeout(5.minutes)
            .get(), 5.minutes)
          val samples = res.json
          val tabNetwork: Seq[NetworkSandre] = samples.validate[Seq[NetworkSandre]].fold(
            error => {
              JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while parsing Aqua6BO result : ${error.toString}",
                "")
              // Throwing after logging jumps to the catch below, so no sync runs and the
              // referential is not stamped.
              throw JsResultException(error)
            },
            tabNetwork => tabNetwork
          )

          JobLogUtil.log(jobExecutionId, JobState.INFO, s"${tabNetwork.length} networks fetched, begin sync...", "")
          val result = synchro(tabNetwork, insertAllDataBanq.getOrElse(false), Some(user))
          // NOTHING_TO_DO is reported only when both counts are zero, for example an empty list,
          // or only new networks with the flag false.
          JobLogUtil.log(jobExecutionId, if(result._1 == 0 && result._2 == 0 ) JobState.NOTHING_TO_DO else JobState.SUCCESS, "Sync finished with " + result._1 +
            " updates and " + result._2 + " inserts.", "")

          // Mark the sandre referential as synchronised
          referentialSandreCodeDao.get("RESEAUX").foreach(ref => {
            val copyRef = ref.copy(updateDate = Some(new DateTime()), status = Some("2"), user = Some(user))
            referentialSandreCodeDao.update(copyRef)
          })
        }
        catch {
          // Every failure is logged and swallowed, so execute returns normally even on error.
          case e : Throwable =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during job : ${e.getMessage}", "")
            LogUtil.printError(e)
            e.printStackTrace()
        }

      }
    )

  }

  def synchro(listNetwork: Seq[NetworkSandre], insertandupdate : Boolean, user : Option[String]): (Int, Int) = {
    // All updates and inserts share one transaction, so an exception from any row rolls back the
    // whole batch.
    db.withTransaction { implicit c =>
        // The accumulator is (updates, inserts). With three networks where two already exist, the
        // result is (2,0) when the flag is false and (2,1) when it is true.
        listNetwork.foldLeft((0, 0)) { (result, network) =>
          NetworkDao.getBySandreCode(network.CodeSandreRdd) match {
            case Some(_) =>
              // The affected-row count is ignored, so every matched network counts as one update.
              updateWithConnection(network, user)
              (result._1 + 1, result._2)
            case None =>
              if (insertandupdate) {
                insertWithConnection(network, user)
                (result._1, result._2 + 1)
              } else
                (result._1, result._2)
          }
        }

    }
  }

  def updateWithConnection(network: NetworkSandre, user : Option[String])(implicit c : Connection): Int = {
    // Anorm's interpolator binds each value as a statement parameter, and a None user is stored as
    // NULL.
    SQL"""update reseaux set
                 libelle=${network.NomRdd},
                 mnemonique=${network.MnRdd},
                 finalite=${network.DescriptionFinaliteRdd},
                 commentaire=${network.ComRdd},
                 codegestionnaire=${network.contributorCode},
                 loginmaj=$user,
                 datemaj=now()
                 where codesandre=${network.CodeSandreRdd}""".executeUpdate()
  }

  /**
   * Returns (1, affected rows), but synchro ignores this value and counts the insert itself.
   */
  def insertWithConnection(network: NetworkSandre, user : Option[String])(implicit c : Connection): (Int, Int) = {
    val result =  SQL"""INSERT INTO reseaux(codesandre,
                   libelle,  mnemonique,commentaire,finalite,codegestionnaire,loginmaj,datemaj)
                VALUES (
                ${network.CodeSandreRdd},
                ${network.NomRdd},
                ${network.MnRdd},
                ${network.ComRdd},
                ${network.DescriptionFinaliteRdd},
                ${network.contributorCode},
                $user,
                now()
                   )""".executeUpdate()

    (1, result)
  }

}
