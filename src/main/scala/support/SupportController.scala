/*
 * Binds the generic code-referential routes to supports through SupportDao, with "support" as the
 * label name and Support's code readers.
 */
package support

import fr.aquasys.daeau.referentials.support.domain.Support
import fr.aquasys.daeau.referentials.support.itf.SupportDao
import fraction.ReferentialCodeController
import javax.inject.{Inject, Singleton}
import play.api.libs.json.JsValue

@Singleton
class SupportController @Inject()(supportDao: SupportDao)
  extends ReferentialCodeController[Support](supportDao, "support", Support.codeRead, Support.replaceCodeRead) {
  /**
   * getSupports and getSupport forward their arguments unchanged to the inherited getAll and get.
   */
  def getSupports(message: JsValue, headers: Map[String, Any], module: String, user: String): String = getAll(message, headers, module, user)

  def getSupport(message: JsValue, headers: Map[String, Any], module: String, user: String): String = get(message, headers, module, user)
}
