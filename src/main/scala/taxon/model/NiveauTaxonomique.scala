/*
 * Holds a taxonomic level as three optional values and gives it a JSON format.
 */
package taxon.model

import ai.x.play.json.Encoders._
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class NiveauTaxonomique(AbTax: Option[Int],
                             LbNiveauTaxonomique: Option[String],
                             HierNiveauTaxonomique: Option[Int])

object NiveauTaxonomique {
  /**
   * The Jsonx macro maps each field to a JSON key of the same name, capitalisation included.
   */
  implicit val format: Format[NiveauTaxonomique] = Jsonx.formatCaseClass[NiveauTaxonomique]

}
