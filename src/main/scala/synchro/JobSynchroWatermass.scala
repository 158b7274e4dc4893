/*
 * Refreshes the local water-mass table from a remote referential service, one HTTP call per stored
 * water-mass code. execute reads its options from the job filters, fetches and parses each code's
 * record, then hands the successful records to synchro. synchro runs every lookup, update and
 * insert through get, updateWithConnection and insertWithConnection on one shared transaction
 * connection. Progress and outcomes go to the job log, and the MASSES_EAUX referential entry is
 * stamped afterwards.
 */
package synchro

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.watermass.itf.WatermassDao
import fr.aquasys.daeau.referentials.watermass.model.Watermass
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsPath, Reads}
import play.api.libs.ws.WSClient
import sandre.dao.ReferentialSandreCodeDao
import synchro.domain.WaterMassSandre

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

@Singleton
class JobSynchroWatermass @Inject() (implicit ws: WSClient, JobLogUtil: JobLogUtil,
                                     referentialSandreCodeDao: ReferentialSandreCodeDao,
                                     WatermassDao: WatermassDao,db : Database,
                                     LogUtil: LogUtil) extends Model {

  override def getRoutingKey() : String = ReferencialRouting.SYNCHROJOB_WATERMASS

  /**
   * Reads the optional insertAllDataBanq flag; an absent key gives None rather than an error, so
   * only a wrong type fails validation.
   */
  val jsonRead : Reads[Option[Boolean]] = (JsPath \ "insertAllDataBanq").readNullable[Boolean]

  override def execute(routingKey: String, jobInput : JobInput) : Unit = {

    val jobExecutionId = jobInput.jobExecutionId

    // Only the first filter string is parsed; with no filters or an empty list it parses "{}",
    // which yields None.
    play.api.libs.json.Json.parse(jobInput.filters.getOrElse(List("{}")).headOption.getOrElse("{}")).validate[Option[Boolean]](jsonRead).fold(
      error => JobLogUtil.log(jobExecutionId, JobState.ERROR, "error on parsing job params : " + error,""),
      insertAllDataBanq => {

        val user = jobInput.user.get

        JobLogUtil.log(jobExecutionId, JobState.INFO,"Call aqua6bo to sync watermass...","")

        try {

          val tabWM = WatermassDao.getAll()
          // The index travels with each entity only to compute the progress percentage; blank or
          // null codes produce no request.
          val tabWatermass = tabWM.zipWithIndex.flatMap(wm => if (wm._1.code != null && !wm._1.code.trim.isEmpty) {
            val url = sys.env.getOrElse("AQUA6BO_URL", "https://referential.example") + "/data/referential/watermass?code=" + wm._1.code.toUpperCase
            JobLogUtil.log(jobExecutionId, JobState.INFO, "call url " + url,"")
            val res = Await.result(ws.url(url)
              .withHeaders("Authorization" -> "<AUTHORIZATION>")
              .withRequestTimeout(5 minutes)
              .get(), 5 minutes)
            // Non-200 responses are dropped without a log entry, so they simply lower the fetched
            // count.
            if (res.status != 200) {
              None
            } else {
              val samples = res.json
              samples.validate[WaterMassSandre].fold(
                  error => {
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing Aqua6BO result : " + error,"")
                    None
                  },
                  validate => {
                    // Integer percentage of the local list, logged only after a successful parse:
                    // index 3 of 8 gives 3*100/8 = 37.
                    JobLogUtil.log(jobExecutionId, JobState.PROGRESS, (wm._2 * 100 / tabWM.length).toString,"")
                    Some(validate)
                  }
                )
            }
          } else None)

          JobLogUtil.log(jobExecutionId, JobState.INFO, tabWatermass.length + " watermass fetched, begin sync...","")

          // Inserting new codes is opt-in; a missing flag means existing rows are updated only.
          val result = synchro(tabWatermass, insertAllDataBanq.getOrElse(false))

          JobLogUtil.log(jobExecutionId, if(result._1==0 && result._2==0) JobState.NOTHING_TO_DO else JobState.SUCCESS,
            s"Sync finished with ${result._1} updates and ${result._2} inserts.","")

          // Runs only after synchro completes; an exception earlier skips this stamp.
          referentialSandreCodeDao.get("MASSES_EAUX").foreach(ref => {
            val copyRef = ref.copy(status =Some("2"), updateDate = Some(new DateTime()), user = Some(user))
            referentialSandreCodeDao.update(copyRef)
          })

        } catch {
          // Catches everything, so the job ends with an ERROR log instead of propagating the
          // failure.
          case e : Throwable => {
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during job : "+e.getMessage,"")
            LogUtil.printError(e)
            e.printStackTrace()
          }
        }
      }
    )
  }

  /**
   * Returns (updates, inserts) counted per record, not from executeUpdate results; e.g. 3 records,
   * 2 already stored, flag false gives (2,0). The transaction commits all changes together or
   * none.
   */
  def synchro(listwatermass : Seq[WaterMassSandre], insertandupdate : Boolean) : (Int, Int) = {
    db.withTransaction { implicit c =>
      listwatermass.foldLeft[(Int,Int)]((0,0)) { (result,wm) =>
        // Each fetched record must carry CdMasseDEau, since the code is read with get.
        get(wm.CdMasseDEau.get) match {
          case Some(e) => updateWithConnection(wm); (result._1+1,result._2)
          case None => { if(insertandupdate) { insertWithConnection(wm); (result._1,result._2+1) } else (result._1,result._2) }
        }
      }
    }
  }

  def get(code : String )(implicit c : java.sql.Connection): Option[Watermass] = {
    import anorm._

    // singleOpt yields None for no row and fails if several rows share the code.
    SQL"select * from masses_eaux where code_me = $code".as(Watermass.parser.singleOpt)
  }

  def updateWithConnection(wm: WaterMassSandre)(implicit c : java.sql.Connection): Int = {
    import anorm._

    SQL"""
        update masses_eaux set
        code_europeen = ${wm.CdEuMasseDEau},
        libelle = ${wm.NomMasseDEau}
        where code_me = ${wm.CdMasseDEau}
      """.executeUpdate()
  }

  def insertWithConnection(wm: WaterMassSandre)(implicit c : java.sql.Connection): (Int,Int) = {
    import anorm._

    // A missing creation date binds as null.
    val result: Int = SQL"""INSERT INTO masses_eaux(code_me,
                   code_europeen,
                   libelle,
                   date_insertion)
                VALUES (
                    ${wm.CdMasseDEau},
                    ${wm.CdEuMasseDEau},
                    ${wm.NomMasseDEau},
                    ${wm.DateCreationMasseDEau.map(d => d.toDate)}
              )""".executeUpdate()
    (1,result)
  }

}
