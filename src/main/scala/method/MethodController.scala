/*
 * Binds the generic code-referential routes to methods through MethodDao, with "method" as the
 * label name and Method's code readers.
 */
package method

import fr.aquasys.daeau.referentials.methode.itf.MethodDao
import fr.aquasys.daeau.referentials.methode.model.Method
import fraction.ReferentialCodeController
import javax.inject.{Inject, Singleton}
import play.api.libs.json.JsValue

@Singleton
class MethodController @Inject()(methodDao: MethodDao)
  extends ReferentialCodeController[Method](methodDao, "method", Method.codeRead, Method.replaceCodeRead) {
  /**
   * getMethods and getMethod forward their arguments unchanged to the inherited getAll and get.
   */
  def getMethods(message: JsValue, headers: Map[String, Any], module: String, user: String): String = getAll(message, headers, module, user)

  def getMethod(message: JsValue, headers: Map[String, Any], module: String, user: String): String = get(message, headers, module, user)
}
