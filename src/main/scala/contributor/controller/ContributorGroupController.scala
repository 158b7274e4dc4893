/*
 * Serves contributor groups as message routes answering JSON text. Every route but getTable reads
 * the message with contributorGroupParamsUserReads, which needs a group under "params" and a
 * "user" string, then uses only the group. create and set pass the route's user argument to the
 * DAO, not the user read from the body.
 */
package contributor.controller

import fr.aquasys.daeau.referentials.contributor.itf.ContributorGroupDao
import fr.aquasys.daeau.referentials.contributor.model.ContributorGroup
import play.api.libs.functional.syntax._
import play.api.libs.json._
import watermass.Answer

import javax.inject.{Inject, Singleton}

@Singleton
class ContributorGroupController @Inject()(contributorGroupDao: ContributorGroupDao) {
  /** Message body of the group routes: the group under "params" (its code, name and contributors) and the user. */
  val contributorGroupParamsUserReads: Reads[(ContributorGroup, String)] = (
    (JsPath \ "params").read[ContributorGroup] and
    (JsPath \ "user").read[String]
    ) tupled

  def getTable(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(contributorGroupDao.getAll).toString()

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The group's code is an Option; without a code no lookup is made and the DAO is not called.
    Answer(message, contributorGroupParamsUserReads, "get contributor group") { case (group, _) =>
      Json.toJson(group.code.flatMap(contributorGroupDao.get)) }

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, contributorGroupParamsUserReads, "create contributor group") { case (group, _) =>
      Json.toJson(contributorGroupDao.create(group, user)) }

  def set(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, contributorGroupParamsUserReads, "update contributor group") { case (group, _) =>
      Json.toJson(contributorGroupDao.update(group, user)) }

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Answer(message, contributorGroupParamsUserReads, "delete contributor group") { case (group, _) =>
      // A group without a code never reaches delete; the route answers 0 instead.
      Json.toJson(group.code.map(contributorGroupDao.delete).getOrElse(0)) }
}
