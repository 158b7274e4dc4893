/*
 * Holds one taxon record as read from an input file and turns it into the referential Taxon model.
 * The companion's implicit Format handles JSON in both directions, and toTaxon copies the fields
 * across, leaving every Taxon slot that has no matching input as None.
 */
package taxon.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format

case class TaxonFileInput(
  code: String,
  latinName: String,
  status: Option[String],
  creationDate: Option[DateTime],
  updateDate: Option[DateTime],
  writter: Option[String],
  bibliographicReference: Option[String],
  comment: Option[String],
  author: Option[String],
  elementOf: Option[String],
  level: Option[Double],
  theme: Double,
  teraOmnidia: Option[String],
  omnidiaSynonym: Option[String],
  refmuseum: Option[String],
  macrophyteCode: Option[String],
  spOmnidia: Option[String],
  aspe: Option[String],
  worms: Option[String]
)

/**
 * The imported date formats are implicits that the macro uses for the DateTime fields.
 */
object TaxonFileInput {
  /**
   * Despite its name, this Format both reads and writes the case class.
   */
  implicit val writes: Format[TaxonFileInput] = Jsonx.formatCaseClass[TaxonFileInput]

  /**
   * Arguments are positional, so their order must match Taxon's constructor. Author goes before
   * writter, and omnidiaSynonym before teraOmnidia. The non-optional latinName and theme are
   * wrapped in Some.
   */
  def toTaxon(taxonFileInput: TaxonFileInput): Taxon = new Taxon(
    taxonFileInput.code,
    Some(taxonFileInput.latinName),
    taxonFileInput.status,
    taxonFileInput.creationDate,
    taxonFileInput.updateDate,
    taxonFileInput.author,
    taxonFileInput.writter,
    None,
    taxonFileInput.bibliographicReference,
    taxonFileInput.comment,
    None,
    taxonFileInput.elementOf,
    Some(taxonFileInput.theme),
    taxonFileInput.level,
    None,
    None,
    taxonFileInput.refmuseum,
    None,
    None,
    None,
    None,
    None,
    None,
    None,
    None,
    None,
    None,
    None,
    None,
    None,
    taxonFileInput.omnidiaSynonym,
    taxonFileInput.teraOmnidia,
    None,
    None,
    None,
    taxonFileInput.macrophyteCode,
    taxonFileInput.spOmnidia,
    taxonFileInput.aspe,
    taxonFileInput.worms
  )
}
