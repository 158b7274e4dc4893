/*
 * Binds the generic code-referential routes to fractions through FractionDao, with "fraction" as
 * the label name and Fraction's code readers.
 */
package fraction

import fr.aquasys.daeau.referentials.fraction.itf.FractionDao
import fr.aquasys.daeau.referentials.fraction.model.Fraction
import javax.inject.{Inject, Singleton}
import play.api.libs.json.JsValue

@Singleton
class FractionController @Inject()(fractionDao: FractionDao)
  extends ReferentialCodeController[Fraction](fractionDao, "fraction", Fraction.codeRead, Fraction.replaceCodeRead) {
  /**
   * getFractions and getFraction forward their arguments unchanged to the inherited getAll and
   * get.
   */
  def getFractions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = getAll(message, headers, module, user)

  def getFraction(message: JsValue, headers: Map[String, Any], module: String, user: String): String = get(message, headers, module, user)
}
