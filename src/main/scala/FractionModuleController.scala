/*
 * Registers the fraction referential's RPC handlers. initRPC2 gives the RPC2 base a tuple: the
 * application configuration, the fraction RPC routing name, the shared RPC exchange, and a list
 * that pairs each FractionController method with the routing key it answers. Every listed method
 * must fit the handler shape: JSON value, map and two strings in, string out.
 */
import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.fraction.model.Fraction
import fr.aquasys.rabbitmq.api._
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fraction.FractionController
import play.api.Configuration

@Singleton
class FractionModuleController  @Inject() (implicit fractionController: FractionController, configuration: Configuration) extends RPC2 {

  /**
   * The optional class is the Fraction companion for create, update and delete, its codeRead field
   * for single reads and delete counts, and replaceCodeRead for replace. The options slot is None
   * for every entry.
   */
  override def initRPC2(): (Configuration, String, String, Seq[(((play.api.libs.json.JsValue, Map[String, Any], String, String) => String), String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, ReferencialRouting.REFERENCIAL_FRACTION_RPC, RoutingStore.RPC_EXCHANGE,
      Seq(
        (fractionController.getFractions, ReferencialRouting.FRACTION_ALL_READ, None, None),
        (fractionController.getCount, ReferencialRouting.FRACTION_COUNT, None, None),
        (fractionController.getFraction, ReferencialRouting.FRACTION_READ, Some(Fraction.codeRead.getClass), None),

        (fractionController.create, ReferencialRouting.FRACTION_CREATE, Some(Fraction.getClass), None),
        (fractionController.update, ReferencialRouting.FRACTION_UPDATE, Some(Fraction.getClass), None),

        (fractionController.getCountDelete, ReferencialRouting.FRACTION_COUNT_DELETE, Some(Fraction.codeRead.getClass), None),
        (fractionController.delete, ReferencialRouting.FRACTION_DELETE, Some(Fraction.getClass), None),
        (fractionController.purge, ReferencialRouting.FRACTION_PURGE, None, None),

        (fractionController.replace, ReferencialRouting.FRACTION_REPLACE, Some(Fraction.replaceCodeRead.getClass), None)
      ))
}
