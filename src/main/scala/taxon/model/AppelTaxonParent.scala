package taxon.model

import play.api.libs.json.{Format, Json}

/**
 * The parent of a Sandre taxon record: its code.
 */
case class AppelTaxonParent(CdAppelTaxon: Option[Int])

object AppelTaxonParent {
  implicit val format: Format[AppelTaxonParent] = Json.format[AppelTaxonParent]
}
