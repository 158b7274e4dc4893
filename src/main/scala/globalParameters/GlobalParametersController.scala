/*
 * Serves message-driven requests that read, create, update and delete global parameter records
 * through SieauParametersDao, and returns each result as a JSON string. Every handler first
 * validates the incoming JsValue against a Reads. On success it calls the DAO and serializes the
 * DAO's answer. On failure it returns jsonError with status 400 and the validation errors
 * appended. Write handlers also look up the caller by the method's user argument and answer 403
 * unless that user is an admin.
 */
package globalParameters

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.user.itf.UserDao
import fr.aquasys.rabbitmq.util.ErrorUtil.jsonError
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil._
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

import javax.inject.{Inject, Singleton}

@Singleton
class GlobalParametersController @Inject()  (implicit sieauParametersDao: SieauParametersDao, logUtil: LogUtil,
                                             userDao: UserDao) {
  /**
   * The value produced by userReads is discarded, so validation only gates the call. All modules
   * are returned whatever the message contains besides what userReads requires.
   */
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(userReads) fold (
      valid = { _ =>
        Json.toJson(sieauParametersDao.getAllModules).toString()
      },
      invalid = { error =>
        jsonError("Bad json input : get global parameters : " + error.toString, 400)
      }
    )
  }
  /**
   * "parameter" and "user" must be strings, while a missing or null "module" becomes None.
   */
  val readParameter: Reads[(String, Option[String], String)] = (
    (JsPath \ "parameter").read[String] and
    (JsPath \ "module").readNullable[String] and
    (JsPath \ "user").read[String]
    ) tupled

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(readParameter) fold (
      valid = { case (parameter, module, user) =>
        // The tuple's module and user shadow the method arguments. A message without "module",
        // e.g. {"parameter":"p","user":"u"}, looks up p in module "SIEAU".
        Json.toJson(sieauParametersDao.get(parameter, module.getOrElse("SIEAU"))).toString()
      },
      invalid = { error =>
        jsonError("Bad json input : get global parameters : " + error.toString, 400)
      }
    )
  }

  /**
   * Shared by update, create and delete, which differ only in which DAO call they make.
   */
  val readParameterUser: Reads[(SieauParameters, String)] = (
    (JsPath \ "parameter").read[SieauParameters] and
    (JsPath \ "user").read[String]
    ) tupled

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(readParameterUser) fold (
      valid = { case (parameter, _) =>
        // The "user" field from the JSON is ignored and the method's user argument is checked
        // instead. Access requires isAdmin to hold exactly "1", and any other value or an absent
        // one gives the 403 reply.
        if(userDao.get(user).get.isAdmin.contains("1")) {
          // The caller is passed to the DAO as Some(user) together with the parameter.
          Json.toJson(sieauParametersDao.update(parameter, Some(user))).toString()
        } else {
          jsonError("Not admin user", 403, "INFO")
        }
      },
      invalid = { error =>
        jsonError("Bad json input : update global parameters : " + error.toString, 400)
      }
    )
  }
  /**
   * Shared by the three batch handlers. An empty "parameters" array still validates and is handed
   * to the DAO as an empty Seq.
   */
  val readParametersUser: Reads[(Seq[SieauParameters], String)] = (
    (JsPath \ "parameters").read[Seq[SieauParameters]] and
    (JsPath \ "user").read[String]
    ) tupled

  def updateParameters(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(readParametersUser) fold (
      valid = { case (parameters, _) =>
        if(userDao.get(user).get.isAdmin.contains("1")) {
          // The whole Seq goes to a single updateAll call rather than one update per element.
          Json.toJson(sieauParametersDao.updateAll(parameters, Some(user))).toString()
        } else {
          jsonError("Not admin user", 403, "INFO")
        }
      },
      invalid = { error =>
        jsonError("Bad json input : update global parameters : " + error.toString, 400)
      }
    )
  }

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(readParameterUser) fold (
      valid = { case (parameter, _) =>
        if(userDao.get(user).get.isAdmin.contains("1")) {
          // Same admin gate as update, but the record goes to insert with the caller as
          // Some(user).
          Json.toJson(sieauParametersDao.insert(parameter, Some(user))).toString()
        } else {
          jsonError("Not admin user", 403, "INFO")
        }
      },
      invalid = { error =>
        jsonError("Bad json input : create global parameters : " + error.toString, 400)
      }
    )
  }

  def createParameters(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(readParametersUser) fold (
      valid = { case (parameters, _) =>
        if(userDao.get(user).get.isAdmin.contains("1")) {
          Json.toJson(sieauParametersDao.insertAll(parameters, Some(user))).toString()
        } else {
          jsonError("Not admin user", 403, "INFO")
        }
      },
      invalid = { error =>
        jsonError("Bad json input : create global parameters : " + error.toString, 400)
      }
    )
  }

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(readParameterUser) fold (
      valid = { case (parameter, _) =>
        if(userDao.get(user).get.isAdmin.contains("1")) {
          // Unlike update and insert, the DAO delete receives no user.
          Json.toJson(sieauParametersDao.delete(parameter)).toString()
        } else {
          jsonError("Not admin user", 403, "INFO")
        }
      },
      invalid = { error =>
        jsonError("Bad json input : delete global parameters : " + error.toString, 400)
      }
    )
  }

  def deleteParameters(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(readParametersUser) fold (
      valid = { case (parameters, _) =>
        if(userDao.get(user).get.isAdmin.contains("1")) {
          // The whole Seq goes to deleteAll in a single call, and no user is passed.
          Json.toJson(sieauParametersDao.deleteAll(parameters)).toString()
        } else {
          jsonError("Not admin user", 403, "INFO")
        }
      },
      invalid = { error =>
        jsonError("Bad json input : delete global parameters : " + error.toString, 400)
      }
    )
  }
}
