/*
 * Synchronizes the local parameter-group referential with a list of groups fetched over HTTP from
 * a back office. execute reads an optional insertAllDataBanq flag from the first job filter,
 * fetches and parses the groups, then hands them to synchro. synchro updates the groups already
 * stored and inserts the missing ones only when the flag is true. Progress, outcome and errors are
 * logged through JobLogUtil under the job execution id. After a successful sync, the
 * GROUPEPARAMETRES referential entry is stamped with status "2", the current time and the job
 * user.
 */
package synchro

import javax.inject.{Inject, Singleton}

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.parameter.itf.ParameterGroupDao
import fr.aquasys.daeau.referentials.parameter.model.ParameterGroup
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateUtil, JobLogUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsPath, JsResultException, Reads}
import play.api.libs.ws.WSClient
import sandre.dao.ReferentialSandreCodeDao
import synchro.domain.parameter.GroupeParametreSandre

import scala.concurrent.Await
import scala.concurrent.duration._

@Singleton
class JobSynchroParametersGroup @Inject()(implicit ws: WSClient, JobLogUtil: JobLogUtil,
                                     referentialSandreCodeDao: ReferentialSandreCodeDao,
                                     ParameterGroupDao: ParameterGroupDao, db: Database,
                                          LogUtil: LogUtil) extends Model {
  override def getRoutingKey(): String = ReferencialRouting.SYNCHROJOB_PARAMETERGROUP

  /**
   * readNullable yields None when the key is absent; execute then treats the flag as false.
   */
  val jsonRead: Reads[Option[Boolean]] = (JsPath \ "insertAllDataBanq").readNullable[Boolean]

  override def execute(routingKey: String, jobInput: JobInput): Unit = {
    val jobExecutionId = jobInput.jobExecutionId

    // Only the first filter string is parsed. With no filters, or an empty list, "{}" is parsed
    // instead, so the flag is None and no insert happens.
    play.api.libs.json.Json.parse(jobInput.filters.getOrElse(List("{}")).headOption.getOrElse("{}")).validate(jsonRead).fold(
      error => {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "error on parsing job params : " + error, "")
      },
      insertAllDataBanq => {
        // The user is only needed for the final stamp of the referential entry.
        val user = jobInput.user.get

        JobLogUtil.log(jobExecutionId, JobState.INFO, "Call aqua6bo to sync parameters...", "")

        val url = sys.env.getOrElse("AQUA6BO_URL", "https://backoffice.example") + "/data/referential/allgroupparametre"

        try {
          // Blocks the calling thread for up to five minutes: the request timeout and the Await
          // limit are the same.
          val res = Await.result(ws.url(url).withHeaders(("Authorization", "<authorization-token>")).withRequestTimeout(5.minutes).get(), 5.minutes)

          val samples = res.json

          val tabGroupParam : Seq[GroupeParametreSandre] = samples.validate[Seq[GroupeParametreSandre]].fold(
              error => {
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing Aqua6BO result : " + error, "")
                // A parse failure ends the job in error, before any sync or stamp.
                throw JsResultException(error)
              },
              tabGroupParam => tabGroupParam
            )

          JobLogUtil.log(jobExecutionId, JobState.INFO, tabGroupParam.length + " parameters group fetched, begin sync...", "")

          // Reference count used to compute the progress percentage: the progress index runs over
          // every fetched group, in both modes, so the fetched list size is the reference.
          val nbTotal = tabGroupParam.length

          val result = synchro(tabGroupParam, insertAllDataBanq.getOrElse(false),
            Some((progress: Int) => {
              // Integer division. With 2500 groups, callbacks at index 0, 1000 and 2000 log 0, 40
              // and 80, so this callback never reports 100.
              JobLogUtil.log(jobExecutionId, JobState.PROGRESS, (if (nbTotal == 0) 0 else progress * 100 / nbTotal).toString , "")
            }))

          // NOTHING_TO_DO covers, for example, a run with the flag off where no fetched code
          // exists locally.
          JobLogUtil.log(jobExecutionId, if(result._1 == 0 && result._2 == 0) JobState.NOTHING_TO_DO else JobState.SUCCESS, "Sync finished with " + result._1 + " updates and " + result._2 + " inserts.", "")

          // This runs after every successful sync, even when nothing was updated or inserted.
          referentialSandreCodeDao.get("GROUPEPARAMETRES").foreach(ref => {
            val copyRef = ref.copy(status = Some("2"), updateDate = Some(new DateTime()), user = Some(user))
            referentialSandreCodeDao.update(copyRef)
          })
        } catch {
          // This catches every Throwable, including the JsResultException thrown above. The
          // referential stamp is skipped because it sits inside the try.
          case e: Throwable => {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during job : " + e.getMessage, "")
            LogUtil.printError(e)
            e.printStackTrace()
          }
        }
      }
    )
  }

  /**
   * Known Sandre labels map to "0" through "3"; other labels and None pass through unchanged. The
   * group and father codes go through toInt, which throws on non-numeric text.
   */
  def toParameterGroup(grp: GroupeParametreSandre) = {
    // Sandre status label to internal status code
    val statut =  grp.StGroupeParametres match {
      case Some("Proposition") => Some("0")
      case Some("Provisoire") => Some("1")
      case Some("Validé") => Some("2")
      case Some("Gelé") => Some("3")
      case s => s
    }

    ParameterGroup(id = grp.CdGroupeParametres.toInt, name = grp.NomGroupeParametres, statut = statut,
      author = grp.AuteurGroupeParametres, dateCreation = DateUtil.formatDate(grp.DateCreGroupeParametres),
      dateUpdate = DateUtil.formatDate(grp.DateMajGroupeParametres), shortName = grp.LbCourtGroupeParametres,
      idFather = grp.GroupeParametresPere.map(grpFather => grpFather.CdGroupeParametres.toInt))
  }

  /**
   * Returns (updates, inserts), folded over the groups in order. Each group is looked up by its
   * numeric code: found ones are updated, missing ones are inserted only when insertandupdate is
   * true, and the rest are skipped uncounted. Progress fires at indexes 0, 1000, 2000 and so on.
   */
  def synchro(listGroupParam: Seq[GroupeParametreSandre],
              insertandupdate: Boolean, progress: Option[Int => Unit] = None): (Int, Int) = {
    listGroupParam.zipWithIndex.foldLeft((0,0))((result: (Int, Int), tuple) => {
      val groupeparam: GroupeParametreSandre = tuple._1
      val idx = tuple._2

      if(idx % 1000 == 0 && progress.isDefined)
        progress.get(idx)

      ParameterGroupDao.getParameterGroup(groupeparam.CdGroupeParametres.toInt) match {
        case Some(_) =>
          ParameterGroupDao.updateParameterGroup(toParameterGroup(groupeparam))
          (result._1 + 1, result._2)
        case _ if insertandupdate =>
          ParameterGroupDao.insertParameterGroup(toParameterGroup(groupeparam))
          (result._1, result._2 + 1)
        case _ => (result._1, result._2)
      }
    })
  }

  /**
   * Returns the row count of analyses_groupes; a count query always yields exactly one row, which
   * single requires.
   */
  def count() : Int = {
    db.withConnection(implicit c => {
      SQL"select count(*) from analyses_groupes".as(scalar[Int].single)
    })
  }
}
