/*
 * Exposes the taxon controller's handlers through RPC2, returning the configuration, the taxon RPC
 * routing name, the shared RPC exchange and one entry per operation. The operations cover reads,
 * count, create, update, delete, replace, and CSV or XML import.
 */
import javax.inject.{Inject, Singleton}

import city.model.CityFile
import fr.aquasys.daeau.referentials.taxon.model.Taxon
import fr.aquasys.daeau.referentials.taxon.model.Taxon._
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import play.api.libs.json.JsValue
import play.api.Configuration
import taxon.TaxonController

/**
 * Injection fills the implicit constructor list, and the singleton scope means one controller
 * reference backs all ten routes.
 */
@Singleton
class TaxonModuleController @Inject() ()(
  implicit taxonController: TaxonController,
  configuration: Configuration
) extends RPC2 {

  /**
   * The class slot takes readCode for single read, count-delete and delete, Taxon for create and
   * update, CityFile for both imports, and the controller's own replaceCodeRead for replace.
   * getAll and count pass None, and no route sets options.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, ReferencialRouting.REFERENCIAL_TAXON_RPC, RoutingStore.RPC_EXCHANGE, Seq(
      (taxonController.getAll, ReferencialRouting.TAXON_ALL_READ, None, None),
      (taxonController.get, ReferencialRouting.TAXON_READ, Some(readCode.getClass), None),
      (taxonController.create, ReferencialRouting.TAXON_CREATE, Some(Taxon.getClass), None),
      (taxonController.update, ReferencialRouting.TAXON_UPDATE, Some(Taxon.getClass), None),
      (taxonController.getCountDelete, ReferencialRouting.TAXON_COUNT_DELETE, Some(readCode.getClass), None),
      (taxonController.replace, ReferencialRouting.TAXON_REPLACE, Some(taxonController.replaceCodeRead.getClass), None),
      (taxonController.count, ReferencialRouting.TAXON_COUNT, None, None),
      (taxonController.uploadCSV, ReferencialRouting.TAXON_IMPORT_CSV, Some(CityFile.getClass), None),
      (taxonController.uploadXML, ReferencialRouting.TAXON_IMPORT_XML, Some(CityFile.getClass), None),
      (taxonController.delete, ReferencialRouting.TAXON_DELETE, Some(readCode.getClass), None)
    ))
}
