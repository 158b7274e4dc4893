/*
 * Exposes watershed referential operations as RPC handlers by binding the injected
 * WatershedController's methods to routing keys. The RPC2 base class calls initRPC2, which returns
 * the configuration, the watershed RPC routing name, the RPC exchange and a table of handlers.
 * Each row pairs a controller method with its routing key, an optional class taken from a
 * Watershed, SearchCriterias or WatershedFile member, and no extra options.
 */
import fr.aquasys.daeau.referentials.watershed.model.Watershed
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import javax.inject.{Inject, Singleton}
import play.api.Configuration
import play.api.libs.json.JsValue
import watershed.controller.WatershedController
import watershed.model.{SearchCriterias, WatershedFile}

/**
 * Both constructor parameters are implicit, so the controller and configuration are also in
 * implicit scope inside the class body.
 */
@Singleton
class WatershedModuleController @Inject()(implicit watershedController: WatershedController,
                                          configuration: Configuration) extends RPC2 {

  /**
   * The trailing underscore turns each controller method into a function value, so every handler
   * must have the signature (JsValue, Map[String, Any], String, String) => String. Only getAll,
   * getCount and purge pass None instead of a class.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = (
    configuration,
    ReferencialRouting.REFERENCIAL_WATERSHED_RPC,
    RoutingStore.RPC_EXCHANGE, Seq(
      (watershedController.get _, ReferencialRouting.WATERSHED_READ, Some(Watershed.idRead.getClass), None),
      (watershedController.getStations _, ReferencialRouting.WATERSHED_STATIONS_READ, Some(Watershed.idRead.getClass), None),
      (watershedController.getAll _, ReferencialRouting.WATERSHED_ALL_READ, None, None),
      (watershedController.getAllPublic _, ReferencialRouting.WATERSHED_PUBLIC_ALL_READ, Some(SearchCriterias.reads.getClass), None),
      (watershedController.getCount _, ReferencialRouting.WATERSHED_COUNT, None, None),
      (watershedController.create _, ReferencialRouting.WATERSHED_CREATE, Some(Watershed.getClass), None),
      (watershedController.getCountDelete _, ReferencialRouting.WATERSHED_COUNT_DELETE, Some(Watershed.idRead.getClass), None),
      (watershedController.update _, ReferencialRouting.WATERSHED_UPDATE, Some(Watershed.getClass), None),
      (watershedController.delete _, ReferencialRouting.WATERSHED_DELETE, Some(Watershed.getClass), None),
      (watershedController.purge _, ReferencialRouting.WATERSHED_PURGE, None, None),
      (watershedController.replace _, ReferencialRouting.WATERSHED_REPLACE, Some(Watershed.replaceIdsRead.getClass), None),
      (watershedController.uploadCSV _, ReferencialRouting.WATERSHED_IMPORT_CSV, Some(WatershedFile.getClass), None),
      (watershedController.uploadXML _, ReferencialRouting.WATERSHED_IMPORT_XML, Some(WatershedFile.getClass), None)
    )
  )
}
