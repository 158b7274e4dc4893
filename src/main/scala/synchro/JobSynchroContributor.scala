/*
 * Synchronises the local contributor table (intervenants) with a remote referential service, as a
 * job run on a message routing key. execute makes two sequential passes: first it looks up each
 * contributor by its Sandre code, then each contributor by its SIRET, blocking on one HTTP call
 * per contributor. Each parsed ContributorSandre can be enriched from an establishment API
 * (updateBySiret, which also geocodes through handleEstablishment). Each pass's results are then
 * written by synchro in its own database transaction. The job ends by stamping the INTERVENANTS
 * referential record and logging update and insert totals; the insert helpers run only when
 * synchro is called with insertandupdate true.
 */
package synchro

import javax.inject.{Inject, Singleton}
import fr.aquasys.aqua6bo.client.Aqua6BOClient
import fr.aquasys.aqua6bo.models.icpe.ICPE
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.{Contributor, ContributorLight}
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.{ReferencialRouting, SSERouting}
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.{LogUtil, SSEUtil}
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.ws.WSClient
import play.api.libs.json.{JsPath, Reads}
import sandre.dao.ReferentialSandreCodeDao
import synchro.domain._
import anorm._
import anorm.SqlParser.scalar

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Failure, Success, Try}

@Singleton
class JobSynchroContributor @Inject()(implicit ws: WSClient, JobLogUtil: JobLogUtil,
                                      referentialSandreCodeDao: ReferentialSandreCodeDao, SSEUtil: SSEUtil,
                                      contributorDao: ContributorsDao, db: Database, LogUtil: LogUtil) extends Model {
  /**
   * Read once at construction from the environment, falling back to a fixed name; declared
   * implicit so it is in scope as an implicit String for calls made from this class.
   */
  implicit val token = sys.env.getOrElse("APPLICATION_TOKEN", "EstablishmentController")
  private val clientICPE = new Aqua6BOClient.ICPE_API()
  private val client = new Aqua6BOClient.EstablishmentAPI()

  /**
   * Routing key given to the Model base, tying this job to contributor synchronisation messages.
   */
  override def getRoutingKey(): String = ReferencialRouting.SYNCHROJOB_INTERVENANT

  val jsonRead: Reads[Option[Boolean]] = (JsPath \ "insertAllDataBanq").readNullable[Boolean]

  override def execute(routingKey: String, jobInput: JobInput): Unit = {
    val jobExecutionId = jobInput.jobExecutionId
    // The user must be present: this `.get` runs before the try block, so a missing user is thrown
    // out of execute rather than logged as a job error.
    val user: String = jobInput.user.get
    try {
      JobLogUtil.log(jobExecutionId, JobState.INFO, "start", "")
      // Job filters are parsed into ContributorParameters; coord defaults to false, and only when
      // it is true is each fetched contributor enriched by updateBySiret.
      val parameters = JobUtil.getFiltersJobInput(jobInput, jobExecutionId, JobLogUtil, new ContributorParameters(), true)
      val coord: Boolean = parameters.coord.getOrElse(false)

      // First pass: only contributors that carry a Sandre code, each fetched from the referential
      // by that code.
      val tabInter: Seq[ContributorLight] = contributorDao.getAllWithSandreCode()
      JobLogUtil.log(jobExecutionId, JobState.INFO, tabInter.size + " contributor with code sandre", "")
      val tabInterResult: Seq[ContributorSandre] = tabInter.map(inter => {
        // A null or blank code produces a default ContributorSandre() placeholder instead of an
        // HTTP call; synchro skips entries lacking both siret and sandre.
        if (inter.sandreCode.get != null && inter.sandreCode.get.trim.length > 0) {
          // The base URL comes from AQUA6BO_URL when set; the code is appended as the raw query
          // value, e.g. code ABC gives base + /data/referential/intervenant?code=ABC.
          val url = sys.env.getOrElse("AQUA6BO_URL", "https://aqua6bo.example") + "/data/referential/intervenant?code=" + inter.sandreCode.get

          JobLogUtil.log(jobExecutionId, JobState.INFO, url, inter.sandreCode.get)
          // Calls are blocking and one at a time, each allowed up to five minutes; a timeout
          // throws out of the map into the outer catch and aborts the whole job, including the
          // second pass.
          val res = Await.result(ws.url(url).withHeaders("Authorization" -> "<AUTHORIZATION>").withRequestTimeout(5 minutes)
            .get, 5 minutes)
          if (res.status == 200) {
            val samples = res.json
            // Parsing uses the implicit Reads for ContributorSandre; a JSON error is logged and
            // replaced by a placeholder, so one bad payload does not stop the pass.
            samples.validate[ContributorSandre].fold(
              error => {
                JobLogUtil.log(jobExecutionId, JobState.ERROR, error.toString, "")
                ContributorSandre()
              },
              validate => if (coord) updateBySiret(validate, Some(user), jobExecutionId) else validate

            )
          } else {
            // Non-200 answers are logged as warnings with the code as context, and the contributor
            // gets a placeholder.
            JobLogUtil.log(jobExecutionId, JobState.WARNING, "Status : " + res.status, inter.sandreCode.get)
            ContributorSandre()
          }
        } else {
          ContributorSandre()
        }
      })
      // insertandupdate is false, so this pass only updates rows that already exist; the result is
      // (updated, inserted).
      val result = synchro(tabInterResult, false, Some(user))

      // Second pass: every contributor with a SIRET, queried on the same endpoint with the SIRET
      // as code. A contributor holding both identifiers is therefore fetched and updated twice.
      val tabAllInter: Seq[Contributor] = contributorDao.getAll()
      val tabInterSiret = tabAllInter.filter(i => i.siret.isDefined)
      JobLogUtil.log(jobExecutionId, JobState.INFO, tabInterSiret.size + " contributor with Siret", "")

      val tabInterResult2: Seq[ContributorSandre] = tabInterSiret.map(inter => {

        val url = sys.env.getOrElse("AQUA6BO_URL", "https://aqua6bo.example") + "/data/referential/intervenant?code=" + inter.siret.get

        JobLogUtil.log(jobExecutionId, JobState.INFO, url, inter.siret.get)
        val res = Await.result(ws.url(url).withHeaders("Authorization" -> "<AUTHORIZATION>").withRequestTimeout(5 minutes).get(),
          5 minutes)
        if (res.status == 200) {
          val samples = res.json
          samples.validate[ContributorSandre].fold(
            error => {
              JobLogUtil.log(jobExecutionId, JobState.ERROR, error.toString, inter.siret.get)
              ContributorSandre()
            },
            validate => if (coord) updateBySiret(validate, Some(user), jobExecutionId) else validate

          )
        } else {
          // Unlike the first pass, the response body is logged here alongside the status.
          JobLogUtil.log(jobExecutionId, JobState.WARNING, "Status : " + res.status + " " + res.body, inter.siret.get)
          ContributorSandre()
        }

      })

      // Written in a separate transaction from the first pass, so first-pass updates stay
      // committed even if this one fails.
      val result2 = synchro(tabInterResult2, false, Some(user))

      // Totals are reported only when the INTERVENANTS referential record exists; otherwise zeros
      // are logged even though rows may have been updated.
      referentialSandreCodeDao.get("INTERVENANTS") match {
        case Some(ref) =>
          // Stamps the record with the current time, the job's user and a fixed version string.
          val copyRef = ref.copy(updateDate = Some(new DateTime()), user = Some(user), version = Some("3.1"))
          referentialSandreCodeDao.update(copyRef)
          val nbUpdate = result2._1 + result._1
          val nbInsert = result2._2 + result._2
          JobLogUtil.log(jobExecutionId, JobState.END_DATA, "update " + nbUpdate + " insert " + nbInsert, "")
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, " ", "")
        case None =>
          JobLogUtil.log(jobExecutionId, JobState.END_DATA, "update 0 insert 0", "")
          JobLogUtil.log(jobExecutionId, JobState.SUCCESS, " ", "")

      }
    } catch {
      // Any Throwable ends the job with an ERROR entry and no SUCCESS; transactions already
      // committed by synchro are not rolled back.
      case e: Throwable => {
        LogUtil.printError(e)
        JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
      }
    }
  }

  /**
   * Applies fetched contributors inside one transaction and counts (updates, inserts). Example:
   * [placeholder, existing contributor, unknown contributor] with insertandupdate false gives (1,
   * 0); with true it gives (1, 1).
   */
  def synchro(listIntervenant: Seq[ContributorSandre], insertandupdate: Boolean, user: Option[String]): (Int, Int) = {
    val result = db.withTransaction { implicit c =>
      listIntervenant.foldLeft((0, 0))((acc, inter) => {
        // Null entries and entries with neither identifier add nothing to the counts.
        if (inter != null && (inter.siret.isDefined || inter.sandre.isDefined)) {
          // Lookup prefers the Sandre code and falls back to the SIRET; get matches either column,
          // so a Sandre value equal to some row's SIRET also finds that row.
          get(inter.sandre.getOrElse(inter.siret.get)) match {
            case Some(a) => {
              // singleOpt returns None when no row matches but throws when several rows match,
              // which aborts and rolls back the whole transaction.
              val mnemo: Option[String] = (if(inter.sandre.isDefined) {
                //If the contributor already exists, its stored mnemonic is kept
                 SQL"SELECT mnemonique from intervenants where codesandre =  ${inter.sandre} "
                  .as(scalar[String].singleOpt)
              } else {
                 SQL"SELECT mnemonique from intervenants where siret =  ${inter.siret} ".as(scalar[String].singleOpt)
              })
              if(mnemo.isDefined)
                updateWithConnection(inter.copy(mnemonique=mnemo), user)
              else
                updateWithConnection(inter, user)

              (acc._1 + 1, acc._2)
            }
            // New contributors are inserted only when the caller allows it; otherwise they are
            // silently ignored.
            case None if insertandupdate =>
              insertWithConnection(inter, user)
              (acc._1, acc._2 + 1)
            case None =>
              (acc._1, acc._2)
          }
        } else {
          (acc._1, acc._2)
        }
      })
    }
    // Sent once the changes are committed, whenever a contributor was updated or inserted
    if (result._1 + result._2 > 0) SSEUtil.broadcast(SSERouting.SSE_CONTRIBUTOR_REFRESH, "")
    // The pair is (updated count, inserted count), summed by execute across both passes.
    result
  }

  /**
   * Matches a row by SIRET or Sandre code with the same value; with several matches, `limit 1`
   * returns whichever row the database yields first.
   */
  def get(code: String)(implicit c: java.sql.Connection): Option[Contributor] = {
    SQL"select * from intervenants where siret=$code or codesandre=$code limit 1".as(Contributor.parser.singleOpt)
  }

  /**
   * Geocodes the establishment's main address and stores the first returned feature's coordinates
   * for the contributor with this SIRET. Returns the DAO's result, or 0 when no address query can
   * be built, no coordinates are found or anything throws.
   */
  def handleEstablishment(establishment: fr.aquasys.aqua6bo.models.establishment.Establishment,
                          icpe: Option[ICPE], user: Option[String], siret: String, jobExecutionId: Long): Int = {
    try {
      // No query from buildQuery, a failed lookup or an empty feature list all end as None, and
      // only the lookup failure is logged.
      val coord: Option[(Double, Double)] = AddressUtils.buildQuery(establishment.mainAddress) match {
        case Some(query) =>
          AddressUtils.get(query, establishment.mainAddress.cityCode) match {
            case Failure(exception) =>
              LogUtil.error("Get coord : " + exception.getMessage)
              None
            case Success(features) =>
              features.headOption.flatMap(feature => AddressUtils.coordinates(feature))
          }
        case None => None
      }

      if (coord.isDefined) {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Update x and Y", siret)
        // The first tuple element is passed as X and the second as Y; user.get requires a user
        // here, and a missing one is caught below and yields 0.
        contributorDao.updateLocalisation(user.get, siret, coord.map(_._1).get, coord.map(_._2).get, 16)
      } else {
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Can't find X and Y for ", siret)
        0
      }
    } catch {
      case e: Exception =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
        LogUtil.error(e.getMessage + ":\n" + e.getStackTrace.mkString("\n"))
        0
    }
  }

  /**
   * Fills the contributor's missing address fields from the establishment registered under its
   * SIRET, both in the database and in the returned copy. Fields already set are never
   * overwritten. Any failure, a blank or missing SIRET, or an unknown establishment returns the
   * input unchanged.
   */
  def updateBySiret(contri: ContributorSandre, user: Option[String], jobExecutionId: Long): ContributorSandre = {
    try {

      if (contri != null && contri.siret.isDefined && contri.siret.get != null
        && contri.siret.get.trim.length > 0) {
        val siret = contri.siret.get
        // The client answers with a Try of an optional establishment; a failure is logged and the
        // contributor is returned as is.
        client.get(siret) match {
          case t if t.isFailure =>
            LogUtil.error(t.failed.get.getMessage)
            contri
          case t =>
            t.get match {
              case Some(establishment) =>

                // An ICPE lookup failure is logged against the SIRET and treated as no ICPE,
                // without stopping enrichment.
                val icpe: Option[ICPE] = clientICPE.getBySiret(siret) match {
                  case t if t.isFailure =>
                    JobLogUtil.log(jobExecutionId, JobState.ERROR, "Cannot get ICPE for code", siret)
                    None
                  case t => t.get
                }

                // values are embedded in SQL literals, so single quotes are doubled
                var maj: Boolean = false
                // maj records whether a column was already appended, so commas go only between
                // assignments. Example: missing postal code A and city B give " set  codepostal
                // ='A' , ville ='B' ".
                var req: String = " set "
                if (!contri.cityCode.isDefined && establishment.mainAddress.cityCode.isDefined) {
                  maj = true
                  req += " codecommune ='" + String.valueOf(establishment.mainAddress.cityCode.get).replace("'", "''") + "' "
                }
                if (!contri.codepostal.isDefined && establishment.mainAddress.postalCode.isDefined) {
                  if (maj)
                    req += ","
                  maj = true
                  req += " codepostal ='" + String.valueOf(establishment.mainAddress.postalCode.get).replace("'", "''") + "' "
                }
                if (!contri.road.isDefined && establishment.mainAddress.laneLabel.isDefined) {
                  if (maj)
                    req += ","
                  maj = true
                  // The street value joins number, type and label with spaces, skipping absent
                  // parts, e.g. number 12 and label X give '12 X '.
                  req += " rue ='"
                  if (establishment.mainAddress.laneNumber.isDefined)
                    req += String.valueOf(establishment.mainAddress.laneNumber.get).replace("'", "''") + " "
                  if (establishment.mainAddress.laneType.isDefined)
                    req += String.valueOf(establishment.mainAddress.laneType.get).replace("'", "''") + " "
                  req += String.valueOf(establishment.mainAddress.laneLabel.get).replace("'", "''") + "' "
                }
                if (!contri.city.isDefined && establishment.mainAddress.cityName.isDefined) {
                  if (maj)
                    req += ","
                  maj = true
                  req += " ville ='" + String.valueOf(establishment.mainAddress.cityName.get).replace("'", "''") + "' "
                }
                if (maj) {
                  // The SET fragment is sent only when at least one column was added, with the
                  // SIRET passed separately to the DAO.
                  contributorDao.updateAdres(req, siret)
                }

                // Geocoding runs for every establishment found, whether or not the address
                // changed; its return value is ignored.
                handleEstablishment(establishment, icpe, user, siret, jobExecutionId)
                val address = establishment.mainAddress
                // The returned copy mirrors the SQL: each field is filled only when absent, and
                // the road joins the same parts with single spaces.
                contri.copy(cityCode = contri.cityCode.orElse(address.cityCode), codepostal = contri.codepostal.orElse(address.postalCode),
                  road = contri.road.orElse(address.laneLabel.map(label => (address.laneNumber ++ address.laneType ++ Some(label)).mkString(" "))),
                  city = contri.city.orElse(address.cityName))
              case None =>
                contri
            }

        }
      } else {
        contri
      }
    } catch {
      case e: Exception =>
        JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
        LogUtil.error(e.getMessage + ":\n" + e.getStackTrace.mkString("\n"))
        contri
    }

  }

  /**
   * Overwrites an existing row with every listed field of the incoming contributor, keyed by
   * Sandre code when present, otherwise by SIRET. It returns the affected-row count, or 0 when
   * neither key is set. Absent Option values are bound as NULL, so they clear stored data; columns
   * not listed, such as codepostal, keep their stored values.
   */
  def updateWithConnection(intervenant: ContributorSandre, user: Option[String])(implicit c: java.sql.Connection):
  Int = {
    if (intervenant.sandre.isDefined) {
      SQL"""update intervenants set
               siret=   ${intervenant.siret},
               nom = ${intervenant.name},
               statut= ${intervenant.status},
               datecreation=  ${intervenant.creationDate.map(_.toDate)},
               datemiseajour=  ${intervenant.updateDate.map(_.toDate)},
               auteur= ${intervenant.auteur},
               mnemonique= ${intervenant.mnemonique},
               complementadresse= ${intervenant.addressComplement},
               rue= ${intervenant.road},
               lieudit= ${intervenant.statePlace},
               ville = ${intervenant.city},
               departement= ${intervenant.department},
               commentaires=  ${intervenant.comments},
               domaines= ${intervenant.domain},
               email= ${intervenant.email},
               telephone= ${intervenant.phoneTel},
               telephone2=${intervenant.phoneTelSecond},
               fax= ${intervenant.fax},
               portable= ${intervenant.mobile},
               codecommune= ${intervenant.cityCode},
               codecedex= ${intervenant.cedexCode},
               referencesautres= ${intervenant.otherReference},
               jobexecutionid= ${intervenant.jobexecutionid},
               loginmaj= ${user},
               codegestionnaire=${intervenant.contributorCode},
               communedeleguee =${intervenant.cityCodeDelegate},
               codepostaldeleguee =${intervenant.postalCodeDelegate},
               datemaj=now()
                where codesandre =  ${intervenant.sandre}  """
        .executeUpdate()

    } else {
      // The SIRET branch also sets siret to itself, as the shared column list includes it.
      if (intervenant.siret.isDefined)
        SQL"""update intervenants set
               siret=   ${intervenant.siret},
               nom = ${intervenant.name},
               statut= ${intervenant.status},
               datecreation=  ${intervenant.creationDate.map(_.toDate)},
               datemiseajour=  ${intervenant.updateDate.map(_.toDate)},
               auteur= ${intervenant.auteur},
               mnemonique= ${intervenant.mnemonique},
               complementadresse= ${intervenant.addressComplement},
               rue= ${intervenant.road},
               lieudit= ${intervenant.statePlace},
               ville = ${intervenant.city},
               departement= ${intervenant.department},
               commentaires=  ${intervenant.comments},
               domaines= ${intervenant.domain},
               email= ${intervenant.email},
               telephone= ${intervenant.phoneTel},
               telephone2=${intervenant.phoneTelSecond},
               fax= ${intervenant.fax},
               portable= ${intervenant.mobile},
               codecommune= ${intervenant.cityCode},
               codecedex= ${intervenant.cedexCode},
               referencesautres= ${intervenant.otherReference},
               jobexecutionid= ${intervenant.jobexecutionid},
               loginmaj= ${user},
               codegestionnaire=${intervenant.contributorCode},
               communedeleguee =${intervenant.cityCodeDelegate},
               codepostaldeleguee =${intervenant.postalCodeDelegate},
               datemaj=now()
                where siret =  ${intervenant.siret}  """
          .executeUpdate()
      else 0
    }
  }

  /**
   * Inserts a new contributor and returns its generated codeintervenant, not the affected-row
   * count.
   */
  def insertWithConnection(intervenant: ContributorSandre, user: Option[String])(implicit c: java.sql.Connection):
  Int = {
    // The new key is the current maximum plus one, or 1 on an empty table, e.g. max 41 gives 42;
    // the aggregate always yields one row, so the `.get` holds.
    val id = SQL"SELECT coalesce(max(codeintervenant)+1, 1) FROM intervenants".as(scalar[Int].singleOpt).get

    // Without a city code, the commune is looked up by city name; no match, several matches or a
    // missing city all end as None through the Try.
    val codecommune: Option[String] = intervenant.cityCode.orElse(
      Try(SQL" select codecommune from communes where nom = ${intervenant.city}".as(scalar[String].single)).toOption)

    SQL"""INSERT INTO intervenants(codeintervenant, siret, nom, statut, datecreation, datemiseajour, auteur,
                                                mnemonique,complementadresse, rue, lieudit, ville, departement, commentaires,
                                                domaines, email, telephone, codesandre, telephone2, fax, portable, codecommune,
                                                codecedex, referencesautres ,codepostal,codegestionnaire,
                                                jobexecutionid, loginmaj, datemaj, horairesPublic, horaires, communedeleguee, codepostaldeleguee)
            VALUES (
            $id,
            ${intervenant.siret},
            ${intervenant.name},
            ${intervenant.status},
            ${intervenant.creationDate.map(_.toDate)},
            ${intervenant.updateDate.map(_.toDate)},
            ${intervenant.auteur},
            ${intervenant.mnemonique},
            ${intervenant.addressComplement},
            ${intervenant.road},
            ${intervenant.statePlace},
            ${intervenant.city},
            ${intervenant.department},
            ${intervenant.comments},
            ${intervenant.domain},
            ${intervenant.email},
            ${intervenant.phoneTel},
            ${intervenant.sandre},
            ${intervenant.phoneTelSecond},
            ${intervenant.fax},
            ${intervenant.mobile},
            $codecommune,
            ${intervenant.cedexCode},
            ${intervenant.otherReference},
            ${intervenant.codepostal},
            ${intervenant.contributorCode},
            ${intervenant.jobexecutionid},
            $user,
            now(),
            ${intervenant.publicSchedule},
            ${intervenant.schedule},
            ${intervenant.cityCodeDelegate},
            ${intervenant.postalCodeDelegate}
           )"""
      .executeUpdate()
    id
  }

  /**
   * Inserts a contributor together with a matching contact row, returning (contributor id, contact
   * id), or (contributor id, 0) when the contact insert affected no row. Both keys are taken as
   * max plus one in their own tables.
   */
  def insertwithContactWC(intervenant: ContributorSandre, user: Option[String])(implicit c: java.sql.Connection):
  (Int,
    Int) = {
    val id = SQL"SELECT coalesce(max(codeintervenant)+1, 1) FROM intervenants".as(scalar[Int].singleOpt).get
    val idContact = SQL"SELECT coalesce(max(codecontact)+1, 1) FROM contacts".as(scalar[Int].singleOpt).get

    // A given city code wins. Otherwise the commune must match the city name and share leading
    // characters with the postal code; a missing postal code throws inside the Try and gives None.
    val codecommune: Option[String] = if (intervenant.cityCode.isDefined) {
      intervenant.cityCode
    } else {
      if (intervenant.city.isDefined) {
        Try {
          val sql = SQL(
            "select codecommune from communes where nom = {field} and (substring(codecommune,0,3)" +
              " =substring({name},0,3)  or substring(codecommune,0,4) =substring({name},0,4))")
          sql.on(
            'field -> intervenant.city.get,
            'name -> intervenant.codepostal.get)
            .as(scalar[String].single)
        }.toOption
      } else {
        None
      }
    }

    SQL"""INSERT INTO intervenants(codeintervenant, siret, nom, statut, datecreation, datemiseajour, auteur,
                                            mnemonique,complementadresse, rue, lieudit, ville, departement, commentaires,
                                            domaines, email, telephone, codesandre, telephone2, fax, portable, codecommune,
                                            codecedex, referencesautres ,codepostal,codegestionnaire, jobexecutionid, loginmaj,
                                            datemaj, horairesPublic, horaires, communedeleguee, codepostaldeleguee)
                VALUES (
                $id,
                ${intervenant.siret},
                ${intervenant.name},
                ${intervenant.status},
                ${intervenant.creationDate.map(_.toDate)},
                ${intervenant.updateDate.map(_.toDate)},
                ${intervenant.auteur},
                ${intervenant.mnemonique},
                ${intervenant.addressComplement},
                ${intervenant.road},
                ${intervenant.statePlace},
                ${intervenant.city},
                ${intervenant.department},
                ${intervenant.comments},
                ${intervenant.domain},
                ${intervenant.email},
                ${intervenant.phoneTel},
                ${intervenant.sandre},
                ${intervenant.phoneTelSecond},
                ${intervenant.fax},
                ${intervenant.mobile},
                $codecommune,
                ${intervenant.cedexCode},
                ${intervenant.otherReference},
                ${intervenant.codepostal},
                ${intervenant.contributorCode},
                ${intervenant.jobexecutionid},
                $user,
                now(),
                ${intervenant.publicSchedule},
                ${intervenant.schedule},
                ${intervenant.cityCodeDelegate},
                ${intervenant.postalCodeDelegate}
               )"""
      .executeUpdate()

    // The contact copies the contributor's name, road, postal code, resolved commune and contact
    // details, and fills raisonsocial and titre, which the intervenants insert does not use.
    val resultContact = SQL"""INSERT INTO contacts(codecontact, commentaire, raisonsocial, titre, nom, adresse, codepostal, codecommune, email, telephone, fax, telportable, jobexecutionid, loginmaj,complementadresse, datemaj)
                VALUES (
                $idContact,
                ${intervenant.comments},
                ${intervenant.raisonsociale},
                ${intervenant.titre},
                ${intervenant.name},
                ${intervenant.road},
                ${intervenant.codepostal},
                $codecommune,
                ${intervenant.email},
                ${intervenant.phoneTel},
                ${intervenant.fax},
                ${intervenant.mobile},
                ${intervenant.jobexecutionid},
                $user,
                ${intervenant.addressComplement},
                now()
                   )"""
      .executeUpdate()

    if (resultContact > 0) (id, idContact)
    else (id, resultContact)
  }

}
