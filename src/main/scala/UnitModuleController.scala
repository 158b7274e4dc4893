/*
 * Registers the unit referential's RPC handlers. initRPC2 gives RPC2 a tuple of the injected
 * configuration, the unit RPC routing name, the RPC exchange, and a list that binds each
 * UnitController method to its own routing key. Each entry's third slot holds the runtime class of
 * a reader or companion object, or None, and no entry sets options.
 */
import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import play.api.libs.json._
import play.api.Configuration
import unit.UnitController
import unit.model.{Unit, UnitInput}

/**
 * Marked singleton, so the injector builds one instance of this registration.
 */
@Singleton
class UnitModuleController @Inject()(implicit unitController: UnitController,
								  configuration: Configuration)
  extends RPC2 {
  /**
   * The tuple layout is fixed by RPC2's signature. Each controller method is passed by
   * eta-expansion, so it must take (JsValue, Map[String, Any], String, String) and return String.
   */
  override def initRPC2(): (Configuration, String, String,
    Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = {
    (configuration, ReferencialRouting.REFERENCIAL_UNIT_RPC, RoutingStore.RPC_EXCHANGE, Seq(
      (unitController.getUnits, ReferencialRouting.UNIT_ALL_READ, None, None),
      (unitController.getUnit, ReferencialRouting.UNIT_READ, Some(Unit.codeRead.getClass), None),
      (unitController.getCount, ReferencialRouting.UNIT_COUNT, None, None),
      (unitController.create, ReferencialRouting.UNIT_CREATE, Some(Unit.getClass), None),
      (unitController.getCountDelete, ReferencialRouting.UNIT_COUNT_DELETE, Some(Unit.codeRead.getClass), None),
      (unitController.update, ReferencialRouting.UNIT_UPDATE, Some(UnitInput.readUpdateUnit.getClass), None),
      (unitController.delete, ReferencialRouting.UNIT_DELETE, Some(Unit.getClass), None),
      (unitController.purge, ReferencialRouting.UNIT_PURGE, None, None),
      (unitController.replace, ReferencialRouting.UNIT_REPLACE, Some(Unit.replaceCodeRead.getClass), None)
    ))
  }
}
