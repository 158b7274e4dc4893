/*
 * Pulls the list of analysis methods from a remote referential service and reconciles it into the
 * local methodes table. execute reads an optional insertAllDataBanq flag from the first job
 * filter, downloads and parses the methods, then passes them to synchro. synchro works in one
 * database transaction: it updates rows that already exist, inserts new rows only when the flag is
 * set, turns status labels into Sandre codes, and recomputes the active flag. The METHODES
 * referential entry is stamped only after a sync completes, and any failure is logged as a job
 * error instead of being rethrown.
 */
package synchro

import java.sql.Connection

import anorm.{SqlParser, SqlStringInterpolation}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.methode.itf.MethodDao
import fr.aquasys.daeau.referentials.methode.model.Method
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

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class JobSynchroMethod @Inject() (implicit ws : WSClient,
                                  JobLogUtil: JobLogUtil,
                                  referentialSandreCodeDao: ReferentialSandreCodeDao,
                                  MethodDao: MethodDao,
                                  db: Database,
                                  SSEUtil: SSEUtil,
                                  LogUtil: LogUtil) extends Model {
  override def getRoutingKey(): String = ReferencialRouting.SYNCHROJOB_METHODE

  /**
   * A missing field gives None, which execute treats as false, so by default only existing methods
   * are updated.
   */
  val jsonRead: Reads[Option[Boolean]] = (JsPath \ "insertAllDataBanq").readNullable[Boolean]

  override def execute(routingKey: String, jobInput: JobInput): Unit = {
    val jobExecutionId = jobInput.jobExecutionId
    // Only the first filter string is parsed. With no filters, the text "{}" is used and the flag
    // becomes None.
    Json.parse(jobInput.filters.getOrElse(Seq("{}")).headOption.getOrElse("{}")).validate[Option[Boolean]](jsonRead).fold(
      error => JobLogUtil.log(jobExecutionId, JobState.ERROR, s"error on parsing job params : $error", ""),
      insertAllDataBanq => {
        // The user is read before the fetch and is later recorded on the referential stamp.
        val user = jobInput.user.get
        JobLogUtil.log(jobExecutionId, JobState.INFO, s"Call aqua6bo to sync methods...", "")
        val url = sys.env.getOrElse("AQUA6BO_URL", "https://referential-service.example") + "/data/referential/methodes"
        try {
          // The request timeout and the Await bound are both five minutes. A timeout raises inside
          // the try and is logged as a job error.
          val res = Await.result(ws.url(url).withHeaders("Authorization" -> "<AUTH_TOKEN>").withRequestTimeout(5.minutes).get(), 5.minutes)
          val samples = res.json
          // A parse error is logged and ends the job in error, before any sync or stamp.
          val tabMethod = samples.validate[Seq[Method]].fold(
            error => {
              JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error while parsing Aqua6BO result : $error", "")
              throw JsResultException(error)
            },
            methods => methods
          )
          val nbTotal = tabMethod.length
          JobLogUtil.log(jobExecutionId, JobState.INFO, s"${tabMethod.length} methods fetched, begin sync...", "")
          // Example: nbTotal 5000 and index 2000 give 40. The divisor is the fetched count in both
          // modes, as the index runs over every fetched method. A zero total reports 0 instead of
          // dividing.
          val result = synchro(tabMethod, insertAllDataBanq.getOrElse(false), Some((progress: Int) => JobLogUtil.log(jobExecutionId, JobState.PROGRESS, (if (nbTotal == 0) 0 else progress*100/nbTotal).toString, "")))
          // NOTHING_TO_DO is chosen only when both counts are zero. For example, 0 updates and 3
          // inserts still logs SUCCESS.
          JobLogUtil.log(jobExecutionId, if (result._1 == 0 && result._2 == 0) JobState.NOTHING_TO_DO else JobState.SUCCESS, s"Sync finished with ${result._1} updates and ${result._2} inserts.", "")
          // This is reached only after synchro has returned. If the referential entry is absent,
          // nothing is stamped.
          referentialSandreCodeDao.get("METHODES").foreach(ref => {

            val copyRef = ref.copy(status = Some("2"), updateDate = Some(new DateTime()), user = Some(user))
            referentialSandreCodeDao.update(copyRef)
          })
        } catch {
          // This also catches the parse error rethrown above, so no failure leaves execute.
          case e: Throwable =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during job : ${e.getMessage}", "")
            LogUtil.printError(e)
            e.printStackTrace()
        }
      }
    )
  }

  /**
   * Returns (updates, inserts). Every step shares one transaction, so a failure in any query rolls
   * back the updates, inserts and status rewrites together.
   */
  def synchro(listMethode: Seq[Method], insertandupdate: Boolean, progress: Option[Int => Unit] = None) : (Int, Int) =
    db.withTransaction { implicit c =>
      val result = listMethode.zipWithIndex.foldLeft((0, 0))( (acc, methode_idx) => {
        val methode = methode_idx._1
        val idx = methode_idx._2
        // Progress fires at indexes 0, 1000, 2000 and so on. A list of 2500 methods therefore
        // reports 0, 40 and 80, and 100 is never sent from here.
        if(idx % 1000 == 0 && progress.isDefined) {
          progress.get.apply(idx)
        }
        get(methode.code) match {
          case Some(meth) =>
            // The stored active flag is kept rather than the fetched one, and updateActives
            // recomputes it at the end.
            MethodDao.updateWithConnection(methode.copy(active = meth.active))
            (acc._1 + 1, acc._2)

          case _ if insertandupdate =>
            MethodDao.insertWithConnection(methode)
            (acc._1, acc._2 + 1)

          // Without the insert flag, unknown codes are skipped and are counted in neither total.
          case _ => acc
        }}
      )
      // single throws unless exactly one code matches the label, which aborts the whole
      // transaction.
      val codeValidé = SQL"select code from codes_sandre   where champ ='INTERVENANTS.STATUT' and upper(libelle) =upper('Validé')".as(SqlParser.scalar[Int].single)
      val codeProvisoire = SQL"select code from codes_sandre   where champ ='INTERVENANTS.STATUT' and upper(libelle) = upper('Provisoire')".as(SqlParser.scalar[Int].single)
      val codeProposition = SQL"select code from codes_sandre   where champ ='INTERVENANTS.STATUT' and upper(libelle) = upper('Proposition')".as(SqlParser.scalar[Int].single)
      val codeGele = SQL"select code from codes_sandre   where champ ='INTERVENANTS.STATUT' and (upper(libelle) = upper ('Gelé') or upper(libelle) = upper ('Code gelé')) ".as(SqlParser.scalar[Int].single)

      // replace the status labels (Gelé, Validé, Provisoire, Proposition) by their Sandre codes
      SQL"""update methodes  set statut = $codeGele
                            where upper(methodes.statut)=upper('Gelé')""".executeUpdate()

      // The match is case-insensitive. A status that already holds a code matches no label, so
      // rerunning leaves it unchanged.
      SQL"""update methodes  set statut = $codeValidé
                            where upper(methodes.statut)=upper('Validé')""".executeUpdate()

      SQL"""update methodes  set statut = $codeProvisoire
                            where upper(methodes.statut)=upper('Provisoire')""".executeUpdate()

      SQL"""update methodes  set statut = $codeProposition
                            where upper(methodes.statut)=upper('Proposition')""".executeUpdate()


      // This runs after the inserts, so newly inserted methods also get their flag from current
      // usage.
      updateActives()
      result
    }

  def get(code: String)(implicit c: Connection): Option[Method] =
    // singleOpt gives None when no row has the code and throws if more than one row has it.
    SQL"select * from methodes where code=$code".as(Method.parser.singleOpt)

  // a method is active when its code is used by at least one operation or analysis
  def updateActives()(implicit c: Connection): Unit = SQL"""
            UPDATE methodes
            SET actif = CASE
                WHEN code IN (
                    SELECT distinct protocolebiologique::varchar AS protocole
                    FROM qualitometres_points_operations
                    WHERE protocolebiologique IS NOT NULL

                    UNION

                    SELECT distinct codemethode AS protocole
                    FROM chroniques_analyses
                    WHERE codemethode IS NOT NULL

                    UNION

                    SELECT distinct methode::varchar AS protocole
                    FROM qualitometres_points_operations_env
                    WHERE methode IS NOT NULL
                )
                    THEN '1'
                ELSE '0'
            END
           """.executeUpdate()

}
