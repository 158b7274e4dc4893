package taxon.model

import play.api.libs.json.{Format, Json}

/**
 * The theme of a Sandre taxon record: its code and label.
 */
case class ThemeTaxonAppel(CdThemeTaxon: Option[Int], LbThemeTaxon: Option[String])

object ThemeTaxonAppel {
  implicit val format: Format[ThemeTaxonAppel] = Json.format[ThemeTaxonAppel]
}
