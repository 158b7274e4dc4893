/*
 * Synchronises the analyses_supports table with a remote referential of supports fetched over
 * HTTP. A message handler reads an optional insertAllDataBanq flag from the job filters, downloads
 * and parses the support list, then hands it to synchro, which updates known codes and inserts
 * unknown ones only when the flag is true, all in one transaction. Afterwards every row's actif is
 * recomputed from operation references, and the SUPPORTS referential entry is stamped with the
 * date, user and status "2". Progress and failures go to the job log.
 */
package synchro

import java.sql.Connection
import javax.inject.Singleton

import anorm._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.support.domain.Support
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsPath, JsResultException, Json, Reads}
import play.api.libs.ws.WSClient
import sandre.dao.ReferentialSandreCodeDao
import synchro.domain.SupportSandre

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.language.postfixOps

@Singleton
class JobSynchroSupport @Inject()(implicit ws: WSClient, JobLogUtil: JobLogUtil,
                                  referentialSandreCodeDao: ReferentialSandreCodeDao,
                                  db: Database, SupportDao: SupportDao, LogUtil: LogUtil) extends Model {

  override def getRoutingKey(): String = ReferencialRouting.SYNCHROJOB_SUPPORT

  /**
   * An absent key gives None; a value that is not a boolean fails validation.
   */
  val jsonRead: Reads[Option[Boolean]] = (JsPath \ "insertAllDataBanq").readNullable[Boolean]

  override def execute(routingKey: String, jobInput: JobInput): Unit = {
    val jobExecutionId = jobInput.jobExecutionId

    // Only the first filter string is read; no filters or an empty list falls back to "{}", which
    // yields None. A validation failure logs an error and nothing is fetched.
    Json.parse(jobInput.filters.getOrElse(List("{}")).headOption.getOrElse("{}")).validate(jsonRead).fold(error => {
      JobLogUtil.log(jobExecutionId, JobState.ERROR, "error on parsing job params : " + error, "")
    }, insertAllDataBanq => {
      val user = jobInput.user.get
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Call aqua6bo to sync supports...", "")
      // The base comes from the AQUA6BO_URL environment variable when set.
      val url = sys.env.getOrElse("AQUA6BO_URL", "https://referential.example") + "/data/referential/supports"
      try {

        // Blocks this handler for up to five minutes, the same limit as the request timeout.
        val res = Await.result(ws.url(url).withHeaders("Authorization" -> "AUTHORIZATION_TOKEN")
          .withRequestTimeout(5 minutes).get(), 5 minutes)

        val samples = res.json
        val tabSupport = samples.validate[Seq[SupportSandre]]
          .fold(error => {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing Aqua6BO result : " + error.toString(), "")
            // An unparsable body ends the job in error; actif flags and the SUPPORTS entry are left
            // as they are.
            throw JsResultException(error)
          }, validate => {
            validate
          })
        JobLogUtil.log(jobExecutionId, JobState.INFO, tabSupport.length + " supports fetched, begin sync...", "")
        val nbTotal = if(insertAllDataBanq.contains(true)) tabSupport.length else SupportDao.getCount
        // None is treated like false, so only existing codes are updated.
        val result = synchro(tabSupport, insertAllDataBanq.getOrElse(false))
        // A result of (0, 0) is logged as NOTHING_TO_DO; any update or insert gives SUCCESS.
        JobLogUtil.log(jobExecutionId,
          if (result._1 == 0 && result._2 == 0) JobState.NOTHING_TO_DO else JobState.SUCCESS,
          "Sync finished with " + result._1
            + " updates and " + result._2 + " inserts.", "")

        // Reached only after a successful sync; with no SUPPORTS entry nothing is stamped.
        referentialSandreCodeDao.get("SUPPORTS").foreach(ref =>
          referentialSandreCodeDao.
            update(ref.copy(updateDate = Some(new DateTime()), user = Some(user), status = Some("2")))
        )
      } catch {
        // HTTP, parsing and SQL failures all land here and are logged, not rethrown, so the
        // handler returns normally.
        case e: Throwable => JobLogUtil.log(jobExecutionId, JobState.ERROR,
          "Error during job : " + e.getMessage, "")
          LogUtil.printError(e)
          e.printStackTrace()
      }
    })
  }

  /**
   * Returns (updates, inserts). For example, three supports with two known codes give (2, 0) when
   * insertandupdate is false and (2, 1) when true.
   */
  def synchro(listSupport: Seq[SupportSandre], insertandupdate: Boolean): (Int, Int) = {
    db.withTransaction { implicit c =>
      val result = listSupport.foldLeft((0, 0))((result, support) => {
        get(support.code) match {
          case Some(sup) =>
            // The stored actif is kept rather than the remote one; updateActives then overwrites
            // it anyway.
            updateWithConnection(support.copy(actif = sup.actif))
            (result._1 + 1, result._2)
          case None =>
            if (insertandupdate){
              insertWithConnection(support)
              (result._1, result._2 + 1)
            } else (result._1, result._2)
        }
      })
      // Runs after the upserts so inserted rows are included: '1' when the code appears as a
      // supportbiologique in qualitometres_points_operations, otherwise '0'.
      updateActives()
      result
    }
  }

  def insertWithConnection(support: SupportSandre)(implicit c: Connection): Int = {
    SQL"""insert into analyses_supports(code,nom,statut,datecreation,datemodification,auteur,commentaires,nominternational,
                   actif,
                   jobExecutionId)
                 values(${support.code},${support.label},${statut(support)},${support.creationDate.map(_.toDate)},${support.updateDate.map(_.toDate)},${support.author},${support.comment},${support.internationalName},
                ${support.actif},
                ${support.jobExecutionId})""".execute()
    // Returns 1 without checking how many rows were written.
    1
  }

  /**
   * Maps the remote state label to a status code from "0" to "3"; a missing or unknown state
   * becomes an empty string.
   */
  private def statut(support: SupportSandre): String = support.state match {
    case Some("Proposition") => "0"
    case Some("Provisoire") => "1"
    case Some("Validé") => "2"
    case Some("Gelé") => "3"
    case _ => ""
  }

  /**
   * Returns the affected row count, so 0 when no row has this code.
   */
  def updateWithConnection(support: SupportSandre)(implicit c: Connection): Int = {
    SQL"""update analyses_supports set
                 nom=${support.label},
                 statut=${statut(support)},
                 datecreation=${support.creationDate.map(_.toDate)},
                 datemodification=${support.updateDate.map(_.toDate)},
                 auteur=${support.author},
                 commentaires=${support.comment},
                 nominternational=${support.internationalName},
                 actif = ${support.actif},
                 jobExecutionId= ${support.jobExecutionId}
                  where code=${support.code}""".executeUpdate()
  }

  def get(code: String)(implicit c: Connection): Option[Support] = {
    // singleOpt throws if more than one row shares the code.
    SQL"""select code,nom, statut, datecreation, datemodification ,auteur, commentaires, nominternational,  actif, jobExecutionId from analyses_supports where code=$code""".as(Support.parser.singleOpt)
  }

  def updateActives()(implicit c: Connection): Unit = {
    SQL"""
            UPDATE analyses_supports
            SET actif = CASE
                WHEN code IN (
                    SELECT distinct supportbiologique::varchar AS code
                    FROM qualitometres_points_operations
                    WHERE supportbiologique IS NOT NULL
                )
                    THEN '1'
                ELSE '0'
            END
           """.executeUpdate()
  }
}
