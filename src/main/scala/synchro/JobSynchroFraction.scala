/*
 * Synchronises the local fraction table with a remote referential API as a queued job. execute
 * reads an optional insertAllDataBanq flag from the job filters, fetches the fraction list over
 * HTTP and decodes it into FractionSandre values. It then passes them to synchro, which updates
 * known codes and, if the flag is set, inserts unknown ones in one transaction before recomputing
 * every row's actif flag. On success the counts are logged and the FRACTIONS referential entry is
 * stamped with a status, the current date and the job user.
 */
package synchro

import javax.inject.{Inject, Singleton}

import anorm.SqlStringInterpolation
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.fraction.model.Fraction
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import java.sql.Connection

import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsPath, JsResultException, Reads}
import play.api.libs.ws.WSClient
import sandre.dao.ReferentialSandreCodeDao
import synchro.domain.FractionSandre
import scala.concurrent.duration.DurationInt
import scala.concurrent.Await

@Singleton
class JobSynchroFraction @Inject()(implicit ws: WSClient, JobLogUtil: JobLogUtil,
                                   referentialSandreCodeDao: ReferentialSandreCodeDao,
                                   FractionDao: FractionDao, sandreCodeDao: SandreCodeDao,
                                   db: Database, LogUtil: LogUtil)  extends Model {

  override def getRoutingKey(): String = {ReferencialRouting.SYNCHROJOB_FRACTION}

  /**
    * Define a lecture model for the insertAllDataBanq job parameter
    */
  val jsonRead: Reads[Option[Boolean]] = (JsPath \ "insertAllDataBanq").readNullable[Boolean]

  /**
   * Every log line written for this run is tagged with jobInput.jobExecutionId.
   */
  override def execute(routingKey: String, jobInput: JobInput): Unit = {
    val jobExecutionId: Long = jobInput.jobExecutionId

    /**
      * Parse job params ot get insertAll parameter
      */
    play.api.libs.json.Json.parse(jobInput.filters.getOrElse(Seq("{}")).headOption.getOrElse("{}")).validate[Option[Boolean]](jsonRead).fold(
      error => {
        // Only the first filter string is parsed, and "{}" is used when there are no filters,
        // which yields None. For example, {"insertAllDataBanq":true} yields Some(true). A value
        // that is not a boolean lands here, and the job ends without any HTTP call.
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "error on parsing job params : " + error, "")
      },
      insertAllDataBanq => {
        val user: String = jobInput.user.get
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call aqua6bo to sync fractions...", "")

        // The base URL is taken from AQUA6BO_URL when that variable is set.
        val url: String = sys.env.getOrElse("AQUA6BO_URL", "https://referential-api.example") + "/data/referential/fractions"

        try {
          // The request timeout and the Await limit are both five minutes, so a slow server ends
          // in a timeout exception that the catch below logs.
          val res = Await.result({
            ws.url(url).withHeaders("Authorization" -> "AUTH_TOKEN_PLACEHOLDER")
              .withRequestTimeout(5 minutes).get()
          }, 5 minutes)
          val samples = res.json
          // On a parse failure the error is logged and the job stops there: nothing is synced and the
          // referential is not stamped.
          val tabFraction: Seq[FractionSandre] = samples.validate[Seq[FractionSandre]].fold(
            invalid = {
              error =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing Aqua6BO result : " + error.toString(), "")
                // Throwing sends control to the catch, which logs the failure a second time with
                // the exception message.
                throw JsResultException(error)
            },
            valid = res => res
          )
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"${tabFraction.length} fractions fetched, begin sync...", "")

          val nbTotal = if (insertAllDataBanq.contains(true)) tabFraction.length else FractionDao.getCount()

          val result = synchro(tabFraction, insertAllDataBanq.getOrElse(false))

          // For example, three fetched fractions of which two already exist, with the flag off,
          // give (2, 0) and SUCCESS. An empty list gives (0, 0) and NOTHING_TO_DO.
          JobLogUtil.log(jobExecutionId, if(result._1 == 0 && result._2 == 0) JobState.NOTHING_TO_DO else JobState.SUCCESS, "Sync finished with " + result._1 + " updates and " + result._2 + " inserts.", "")
          // This is reached only when fetching and synchro finished without an exception, so a
          // failed run leaves the referential entry unchanged.
          val ref = referentialSandreCodeDao.get("FRACTIONS")
          ref.foreach(ref => {
            val copyRef = ref.copy(status = Some("2"), updateDate = Some(new DateTime()), user = Some(user))
            referentialSandreCodeDao.update(copyRef)
          })
        }
        catch {
          // Catching Throwable keeps every failure inside the job, which logs it and returns
          // normally.
          case e: Throwable => JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during job : " + e.getMessage, "")
            LogUtil.printError(e)
            e.printStackTrace()
        }
      }
    )
  }

  /**
   * Returns the code paired with the inserted row count. It relies on the caller's connection, so
   * inside synchro it joins that transaction.
   */
  def insertWithConnection(fraction: FractionSandre)(implicit c: Connection): (String, Int) = {
    val statut = getFractionStatut(fraction.state)
    (fraction.code, SQL"""INSERT INTO analyses_fractions(code,
                   nom,
                   statut,
                   datecreation,
                   datemodification,
                   auteur,
                   commentaires,
                   nominternational,
                   nature,
                   codesupport,
                   actif,
                   jobExecutionId)
                VALUES (
                ${fraction.code},
                ${fraction.label},
                $statut,
                ${fraction.creationDate.map(_.toDate)},
                ${fraction.updateDate.map(_.toDate)},
                ${fraction.author},
                ${fraction.comment},
                ${fraction.internationalName},
                ${fraction.natureFractionCode},
                ${fraction.supportCode},
                ${fraction.actif},
                ${fraction.jobExecutionId}
                )""".executeUpdate())
  }

  /**
   * Returns (updates, inserts). Because the work runs in one transaction, an exception from any
   * statement rolls back all earlier updates and inserts. updateActives runs after the fold, so
   * the actif values it computes replace the ones just written.
   */
  def synchro(listFraction: Seq[FractionSandre], insertandupdate: Boolean): (Int, Int) = {
    db.withTransaction(implicit c => {
      val result = listFraction.foldLeft((0, 0))((acc, fraction) => {
        val f = get(fraction.code)
        f match {
          // The remote record takes the existing row's actif value, so the update does not
          // overwrite the local flag with the remote one.
          case Some(f) =>
            // Fraction already exists in database
            updateWithConnection(fraction.copy(actif = f.actif))
            (acc._1 + 1, acc._2)
          case None =>
            // This is a new fraction
            if (insertandupdate) {
              insertWithConnection(fraction)
              (acc._1, acc._2 + 1)
            } else {
              acc
            }
        }
      })

      updateActives()
      result
    })
  }

  /**
   * Matches rows on code and rewrites every other column. It returns the number of rows changed,
   * which is 0 if the code has disappeared.
   */
  def updateWithConnection(fraction: FractionSandre)(implicit c: Connection): Int = {
    val statut = getFractionStatut(fraction.state)
    SQL"""
                 update analyses_fractions set
                 nom = ${fraction.label},
                 statut = $statut,
                 datecreation = ${fraction.creationDate.map(_.toDate)},
                 datemodification = ${fraction.updateDate.map(_.toDate)},
                 auteur = ${fraction.author},
                 commentaires = ${fraction.comment},
                 nominternational = ${fraction.internationalName},
                 nature = ${fraction.natureFractionCode},
                 codesupport = ${fraction.supportCode},
                 actif= ${fraction.actif},
                 jobExecutionId=${fraction.jobExecutionId}
                 where code = ${fraction.code}""".executeUpdate()
  }

  /**
   * With singleOpt, no row gives None, and more than one row with the same code raises an
   * exception, which aborts the transaction.
   */
  def get(code: String)(implicit c: Connection): Option[Fraction] = {
    SQL"select * from analyses_fractions where code=$code".as(Fraction.parser.singleOpt)
  }

  /**
   * Reloads the INTERVENANTS.STATUT list on every call and matches state against each entry's
   * name. A missing state or a name with no match yields an empty string rather than failing.
   */
  def getFractionStatut(state: Option[String]): String = {
    val contributorStatut = sandreCodeDao.getSandreList("INTERVENANTS.STATUT") find (c =>
      c.name.equals(state.getOrElse("")))
    if (contributorStatut.isDefined)
      contributorStatut.get.code.toString
    else
      ""
  }

  /**
   * Rewrites actif on every row of the table, including fractions absent from the fetched list. It
   * sets '1' when the code is a sample's principal fraction or appears in analysis chronicles, and
   * '0' otherwise.
   */
  def updateActives()(implicit c: Connection): Unit = {
    // Update actives values
    SQL"""
            UPDATE analyses_fractions
            SET actif = CASE
                WHEN code IN (
                    SELECT distinct codefractionprincipal AS code
                    FROM prelevements
                    WHERE codefractionprincipal IS NOT NULL

                    UNION

                    SELECT distinct codefraction AS code
                    FROM chroniques_analyses
                    WHERE codefraction IS NOT NULL
                )
                    THEN '1'
                ELSE '0'
            END
           """.executeUpdate()
  }
}
