/*
 * Registers the watermass referential's RPC handlers. initRPC2 gives RPC2 a tuple of the injected
 * configuration, the watermass RPC routing name, the RPC exchange, and fourteen entries that each
 * bind a routing key to a handler. The handlers come from two controllers: WatermassController for
 * watermass records, counts, purge and replace, and WatermassStateController for states, so both
 * sit under one routing name. Each entry's third slot holds the runtime class of a reader, format
 * or companion object, or None, and no entry sets options.
 */
import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.watermass.domain.WatermassInput
import fr.aquasys.daeau.referentials.watermass.model.{Watermass, WatermassState}
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.json._
import play.api.Configuration
import watermass.{WatermassController, WatermassStateController}

/**
 * Both controllers and the configuration are implicit constructor parameters, so they are also in
 * implicit scope inside the class.
 */
@Singleton
class WatermassModuleController @Inject()(implicit watermassController: WatermassController,
								 watermassStateController: WatermassStateController,
								 configuration: Configuration)
  extends RPC2 {

  /**
   * WATERMASS_READ and WATERMASS_STATIONS_READ share WatermassInput.codeReads, while
   * WATERMASS_STATES_READ uses the common CommonReadUtil.codeReads. State create and update both
   * pass WatermassState.format's class. State delete takes its class from a reader held on the
   * state controller instance.
   */
  override def initRPC2(): (Configuration, String, String,
    Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = {
    (configuration, ReferencialRouting.REFERENCIAL_WATERMASS_RPC, RoutingStore.RPC_EXCHANGE, Seq(
      (watermassController.getAllWatermass, ReferencialRouting.WATERMASS_ALL_READ, None, None),
      (watermassController.getCount, ReferencialRouting.WATERMASS_COUNT, None, None),
      (watermassController.getWatermass, ReferencialRouting.WATERMASS_READ, Some(WatermassInput.codeReads.getClass), None),
      (watermassController.getStations, ReferencialRouting.WATERMASS_STATIONS_READ, Some(WatermassInput.codeReads.getClass), None),
      (watermassController.update, ReferencialRouting.WATERMASS_UPDATE, Some(Watermass.watermassUpdateRead.getClass), None),
      (watermassController.create, ReferencialRouting.WATERMASS_CREATE, Some(Watermass.getClass), None),
      (watermassController.delete, ReferencialRouting.WATERMASS_DELETE, Some(Watermass.getClass), None),
      (watermassStateController.getStates, ReferencialRouting.WATERMASS_STATES_READ, Some(CommonReadUtil.codeReads.getClass), None),
      (watermassStateController.create, ReferencialRouting.WATERMASS_STATES_CREATE, Some(WatermassState.format.getClass), None),
      (watermassStateController.update, ReferencialRouting.WATERMASS_STATES_UPDATE, Some(WatermassState.format.getClass), None),
      (watermassStateController.delete, ReferencialRouting.WATERMASS_STATES_DELETE, Some(watermassStateController.deleteReads.getClass), None),
      (watermassController.getCountDelete, ReferencialRouting.WATERMASS_COUNT_DELETE, Some(Watermass.codeRead.getClass), None),
      (watermassController.purge, ReferencialRouting.WATERMASS_PURGE, None, None),
      (watermassController.replace, ReferencialRouting.WATERMASS_REPLACE, Some(Watermass.replaceCodeRead.getClass), None)
    ))
  }
}
