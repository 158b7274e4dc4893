/*
 * Serves parameter groups and their links to parameter codes as message routes answering JSON
 * text. create and update read a group with its list of codes, write the group, then hand the
 * codes to setLinks under the group's id and answer the sum of the two results. deleteWithLink
 * removes a group by id through one DAO call. Invalid input answers jsonError with status 400.
 * Usage counts are computed here from the full link list rather than asked of the DAO.
 */
package parameter

import fr.aquasys.daeau.referentials.parameter.itf.ParameterGroupDao
import fr.aquasys.daeau.referentials.parameter.model.ParameterGroup
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import fr.aquasys.utils.CommonReadUtil.idReads
import javax.inject.{Inject, Singleton}
import play.api.libs.functional.syntax._
import play.api.libs.json._

@Singleton
class ParameterGroupController @Inject()(parameterGroupDao: ParameterGroupDao) {
  /** A group and the codes of its parameters. */
  val createParameterGroupReads: Reads[(ParameterGroup, Seq[String])] =
    ((__ \ "parameterGroup").read[ParameterGroup] and (__ \ "links").readWithDefault[Seq[String]](Nil)).tupled
  /**
   * Update accepts exactly the shape create does: "parameterGroup" is required, and a missing
   * "links" reads as an empty list that still goes to setLinks.
   */
  val updateParameterGroupReads: Reads[(ParameterGroup, Seq[String])] = createParameterGroupReads

  def getAllParameterGroup(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(parameterGroupDao.getAll).toString()

  def getAllParameterGroupLink(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(parameterGroupDao.getAllLinks).toString()

  /** For each group with parameters, how many parameters it holds. */
  def getAllParameterGroupUsages(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Links are grouped by groupId and sorted on it, so groups without links do not appear; links
    // of groups 5, 2 and 2 give [{"id":2,"usages":2},{"id":5,"usages":1}].
    Json.toJson(parameterGroupDao.getAllLinks.groupBy(_.groupId).toSeq.sortBy(_._1).map {
      case (id, links) => Json.obj("id" -> id, "usages" -> links.size)
    }).toString()

  /** Each returns the group and link rows written. */
  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // setLinks receives group.id as read from the message, not anything returned by
    // insertParameterGroup, so the body must already hold the group's id; the two writes are
    // separate DAO calls.
    message.validate(createParameterGroupReads) fold (
      valid = { case (group, links) => Json.toJson(parameterGroupDao.insertParameterGroup(group) + parameterGroupDao.setLinks(group.id, links)).toString() },
      invalid = error => jsonError("Bad json input : create parameter group : " + error.toString, 400))

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(updateParameterGroupReads) fold (
      valid = { case (group, links) => Json.toJson(parameterGroupDao.updateParameterGroup(group) + parameterGroupDao.setLinks(group.id, links)).toString() },
      invalid = error => jsonError("Bad json input : update parameter group : " + error.toString, 400))

  /**
   * The message is read with idReads, and the DAO's result is answered as JSON.
   */
  def deleteWithLink(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    message.validate(idReads) fold (
      valid = id => Json.toJson(parameterGroupDao.deleteWithLinks(id)).toString(),
      invalid = error => jsonError("Bad json input : delete parameter group : " + error.toString, 400))
}
