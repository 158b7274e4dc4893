/*
 * Runs a queued job that pages through a remote taxon referential over HTTP, then reconciles the
 * fetched taxons with the local taxons table inside one database transaction. execute parses the
 * job filter, collects the taxons from each page that parses, and hands them to synchro. synchro
 * updates known codes, inserts unknown ones when the flag allows, converts text statuses into
 * status codes and recomputes active flags. Progress, errors and final counts are logged under the
 * job execution id, and the TAXONS sandre referential entry is then stamped with a status, a date
 * and the user.
 */
package synchro

import java.sql.Connection

import anorm._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.taxon.itf.TaxonDao
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.{ReferencialRouting, SSERouting}
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{LogUtil, SSEUtil}
import fr.aquasys.utils.JobLogUtil
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._
import play.api.libs.ws.WSClient
import sandre.dao.ReferentialSandreCodeDao

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class JobSynchroTaxon @Inject()(implicit ws: WSClient,
                                JobLogUtil: JobLogUtil,
                                referentialSandreCodeDao: ReferentialSandreCodeDao,
                                TaxonDao: TaxonDao,
                                db: Database,
                                SSEUtil: SSEUtil,
                                LogUtil: LogUtil
                               ) extends Model {

  override def getRoutingKey(): String = ReferencialRouting.SYNCHROJOB_TAXON

  /**
   * Reads the optional insertAllDataBanq flag from the filter JSON; a missing key gives None,
   * which becomes false at the synchro call.
   */
  val jsonRead: Reads[Option[Boolean]] = (JsPath \ "insertAllDataBanq").readNullable[Boolean]

  override def execute(routingKey: String, jobInput: JobInput): Unit = {

    val jobExecutionId = jobInput.jobExecutionId
    // Only the first filter is read. With no filters or an empty list, "{}" is parsed, so
    // validation succeeds with None.
    Json.parse(jobInput.filters.getOrElse(List("{}")).headOption.getOrElse("{}"))
      .validate(jsonRead)
      .fold(
        error => {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "error on parsing job params : " + error, "")
        },
        insertAllDataBanq => {
          val user = jobInput.user.get
          var tabTaxon: Seq[Taxon] = Seq()
          JobLogUtil.log(jobExecutionId, JobState.INFO, "Call aqua6bo to sync taxons...", "")
          // Offsets 0, 5000, …, 100000 give 21 requests. A page that fails or does not parse is
          // logged and adds nothing, and the loop goes on to the next offset.
          for (offset <- 0 to 100000 by 5000) {
            try {
              if (offset == 0) JobLogUtil.log(jobExecutionId, JobState.PROGRESS, "1", "")
              val url = sys.env.getOrElse("AQUA6BO_URL", "https://referential-service.example") + "/data/referential/taxons?offset=" + offset
              JobLogUtil.log(jobExecutionId, JobState.INFO, "Call aqua6bo url : " + url, "")
              val res = Await.result(ws.url(url).withHeaders(("Authorization", "<AUTHORIZATION_TOKEN>")).withRequestTimeout(5.minute).get(), 5.minute)
              tabTaxon ++= res.json.validate[Seq[Taxon]]
                .fold(
                  invalid = fieldErrors => {
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while parsing Aqua6BO result with url " + url + " : " + fieldErrors.toString(), "")
                    Seq()
                  },
                  valid = validate => {
                    // Progress is the offset as a percentage of 100000, so offset 25000 reports
                    // "25". Offset 0 reports "2", after the "1" logged before its request.
                    JobLogUtil.log(jobExecutionId, JobState.PROGRESS, if (offset == 0) "2" else (offset * 100 / 100000).toString, "")
                    validate
                  }
                )
            } catch {
              case e: Throwable =>
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during job : " + e.getMessage, "")
                LogUtil.printError(e)
                e.printStackTrace()
            }
          }

          try {
            JobLogUtil.log(jobExecutionId, JobState.INFO, tabTaxon.length + " taxons fetched, begin sync...", "")
            val result = synchro(tabTaxon, insertAllDataBanq.getOrElse(false))
            // NOTHING_TO_DO is chosen only when both counters are zero.
            JobLogUtil.log(jobExecutionId, if(result._1 == 0 && result._2 == 0) JobState.NOTHING_TO_DO else JobState.SUCCESS, "Sync finished with " + result._1 + " updates and " + result._2 + " inserts.", "")
            // This is reached only if synchro did not throw, so the referential entry is stamped
            // only after the transaction succeeds.
            referentialSandreCodeDao.get("TAXONS").foreach(ref => {
              val copyRef = ref.copy(status = Some("2"), updateDate = Some(new DateTime()), user = Some(user))
              referentialSandreCodeDao.update(copyRef)
            })
          } catch {
            case e: Throwable =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during job : " + e.getMessage, "")
              LogUtil.printError(e)
              e.printStackTrace()
          }
        }
      )
  }

  /**
   * Returns (updates, inserts). Every statement shares connection c, so if any one throws,
   * withTransaction rolls back all of them and the broadcast below is skipped.
   */
  def synchro(listTaxon : Seq[Taxon], insertandupdate : Boolean) : (Int, Int) = {
    val result = db.withTransaction(implicit c => {

      val result = listTaxon.foldLeft((0, 0))((acc, taxon) => {
        get(taxon.code) match {
          case Some(t) =>
            // The incoming row replaces the stored one but keeps the stored active value.
            TaxonDao.updateWithConnection(taxon.copy(active = t.active), c)
            (acc._1 + 1, acc._2)
          case None =>
            // Without the flag, unknown codes are skipped and counted nowhere.
            if(insertandupdate) {
              TaxonDao.insertWithConnection(taxon, c)
              (acc._1, acc._2 + 1)
            } else (acc._1, acc._2)
        }
      })

      // Each lookup uses single, so it throws unless exactly one INTERVENANTS.STATUT row matches,
      // which aborts the whole transaction.
      val codeValide = SQL"select code from codes_sandre   where champ ='INTERVENANTS.STATUT' and upper(libelle) =upper('Validé')".as(SqlParser.scalar[Int].single)
      val codeProvisoire = SQL"select code from codes_sandre   where champ ='INTERVENANTS.STATUT' and upper(libelle) = upper('Provisoire')".as(SqlParser.scalar[Int].single)
      val codeProposition = SQL"select code from codes_sandre   where champ ='INTERVENANTS.STATUT' and upper(libelle) = upper('Proposition')".as(SqlParser.scalar[Int].single)
      val codeGele = SQL"select code from codes_sandre   where champ ='INTERVENANTS.STATUT' and (upper(libelle) = upper ('Gelé') or upper(libelle) = upper ('Code gelé')) ".as(SqlParser.scalar[Int].single)

      // Turns statuses still stored as labels into the codes looked up above. The match is
      // case-insensitive, so 'gelé' is converted too, but a stored 'Code gelé' is not.
      SQL"""update taxons  set statut = $codeGele
                            where upper(taxons.statut)=upper('Gelé')""".executeUpdate()

      SQL"""update taxons  set statut = $codeValide
                            where upper(taxons.statut)=upper('Validé')""".executeUpdate()

      SQL"""update taxons  set statut = $codeProvisoire
                            where upper(taxons.statut)=upper('Provisoire')""".executeUpdate()

      SQL"""update taxons  set statut = $codeProposition
                            where upper(taxons.statut)=upper('Proposition')""".executeUpdate()


      // Runs after the upserts, so the flag reflects the table's final contents: a taxon gets '1'
      // exactly when its code appears in qualitometres_listes, and '0' otherwise.
      updateActives()

      result
    })
    // Sent after the commit, so clients reload the new rows. It fires only for inserts, not updates.
    if(result._2 > 0)
      SSEUtil.broadcast(SSERouting.SSE_TAXON_REFRESH, "")
    result
  }

  /**
   * Looks up by codetaxon with singleOpt, which gives None for no row and throws if several rows
   * share the code.
   */
  def get(code: String)(implicit c: Connection): Option[Taxon] = {
    SQL"select * from taxons where codetaxon=$code"
      .as(Taxon.parser.singleOpt)
  }

  def updateActives()(implicit c: Connection): Unit = {
    SQL"""
            UPDATE taxons
            SET actif = CASE
                WHEN codetaxon IN (
                    SELECT distinct codetaxon AS code
                    FROM qualitometres_listes
                    WHERE codetaxon IS NOT NULL
                )
                    THEN '1'
                ELSE '0'
            END
           """
      .executeUpdate()
  }
}
