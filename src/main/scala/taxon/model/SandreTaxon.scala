/*
 * Models a taxon record in which only the integer code is required, with a JSON format for one
 * record and a reader that accepts either an array of records or a lone object and always yields a
 * sequence. Both branches validate through the same case-class format.
 */
package taxon.model

import play.api.libs.json._

import scala.util.Try

case class SandreTaxon(CdAppelTaxon: Int, NomLatinAppelTaxon: Option[String] = None, StAppelTaxon: Option[String] = None,
                       DateCreationAppelTaxon: Option[String] = None, DateMajAppelTaxon: Option[String] = None,
                       RedacteurFicheAppelTaxon: Option[String] = None, RefBiblioAppelTaxon: Option[String] = None,
                       ComAppelTaxon: Option[String] = None, AuteurAppelTaxon: Option[String] = None,
                       AppelTaxonParent: Option[AppelTaxonParent] = None, NiveauTaxonomique: Option[NiveauTaxonomique] = None,
                       ThemeTaxonAppel: Option[ThemeTaxonAppel] = None)

object SandreTaxon {
  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder
  implicit val writes = Jsonx.formatCaseClass[SandreTaxon]
  // Accepts either an array of taxons or a single taxon object
  implicit val read: Reads[Seq[SandreTaxon]]  = new Reads[Seq[SandreTaxon]] {
    override def reads(json: JsValue): JsResult[Seq[SandreTaxon]] = {
      // Any non-array value makes as throw; Try turns that into None, routing the value to the
      // single-object branch.
      Try(json.as[JsArray]).toOption match {
        case Some(array) =>
          val jsonValues: collection.IndexedSeq[Option[SandreTaxon]] = array.value.map(jsValue => jsValue.validate[SandreTaxon](writes).asOpt)

          // All-or-nothing: one unparsable element, say one of three, rejects the whole array with
          // an error that carries no messages.
          if(jsonValues.forall(_.isDefined)) {
            JsSuccess(jsonValues.flatten.toSeq)
          } else {
            JsError(Nil)
          }
        case None =>
          (json.validate[SandreTaxon](writes).asOpt) match {
            case Some(result) => JsSuccess(List(result))
            // A lone object that fails to parse is an error, as in the array branch.
            case None => JsError(Nil)
          }
      }
    }
  }
}
