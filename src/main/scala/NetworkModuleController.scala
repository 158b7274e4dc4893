/*
 * Exposes network referential operations over an RPC exchange by handing RPC2 a routing table
 * built from the injected NetworkController. initRPC2 returns the configuration, the network RPC
 * routing key, the RPC exchange name, and one tuple for each of ten controller methods, pairing it
 * with the routing key it answers.
 */
import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.network.model.Network
import _root_.network.NetworkController
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import play.api.Configuration
import play.api.libs.json.JsValue

@Singleton
class NetworkModuleController @Inject() (implicit networkController: NetworkController,
        configuration: Configuration) extends RPC2 {

  /**
   * Each `method _` becomes a function from (JsValue, Map, String, String) to String. The optional
   * class comes from Network, Network.codeRead or Network.replaceCodeRead; it is None for list,
   * count, max-code and purge.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = (
    configuration,
    ReferencialRouting.REFERENCIAL_NETWORK_RPC,
    RoutingStore.RPC_EXCHANGE,
    Seq(
      (networkController.getNetworks _, ReferencialRouting.NETWORK_ALL_READ, None, None),
      (networkController.getCount _, ReferencialRouting.NETWORK_COUNT, None, None),
      (networkController.getNetwork _, ReferencialRouting.NETWORK_READ, Some(Network.codeRead.getClass), None),
      (networkController.getMaxCode _, ReferencialRouting.NETWORK_READ_MAX, None, None),
      (networkController.create _, ReferencialRouting.NETWORK_CREATE, Some(Network.getClass), None),
      (networkController.getCountDelete _, ReferencialRouting.NETWORK_COUNT_DELETE, Some(Network.codeRead.getClass), None),
      (networkController.update _, ReferencialRouting.NETWORK_UPDATE, Some(Network.getClass), None),
      (networkController.delete _, ReferencialRouting.NETWORK_DELETE, Some(Network.getClass), None),
      (networkController.purge _, ReferencialRouting.NETWORK_PURGE, None, None),
      (networkController.replace _, ReferencialRouting.NETWORK_REPLACE, Some(Network.replaceCodeRead.getClass), None)
    )
    )
}
