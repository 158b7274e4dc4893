/*
 * Exposes the support controller's handlers through RPC2. The override returns the configuration,
 * the support RPC routing name, the shared RPC exchange and one entry per operation. Each handler
 * takes a JsValue, a Map and two Strings and returns a String.
 */
import javax.inject.{Inject, Singleton}

import fr.aquasys.rabbitmq.api._
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import play.api.libs.json.JsValue
import play.api.Configuration
import support.SupportController
import fr.aquasys.daeau.referentials.support.domain.Support
import fr.aquasys.daeau.referentials.support.domain.Support._

/**
 * Injection fills the implicit list after the empty primary one, and the singleton scope gives one
 * controller reference to every route.
 */
@Singleton
class SupportModuleController @Inject() ()(
  implicit supportController: SupportController,
  configuration: Configuration
) extends RPC2 {

  /**
   * The third slot is the runtime class of codeRead, replaceCodeRead or the Support companion, or
   * None for full read, count and purge. No route sets options.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, ReferencialRouting.REFERENCIAL_SUPPORT_RPC, RoutingStore.RPC_EXCHANGE, Seq(
      (supportController.getSupports, ReferencialRouting.SUPPORT_ALL_READ, None, None),
      (supportController.getCount, ReferencialRouting.SUPPORT_COUNT, None, None),
      (supportController.getSupport, ReferencialRouting.SUPPORT_READ, Some(codeRead.getClass), None),
      (supportController.create, ReferencialRouting.SUPPORT_CREATE, Some(Support.getClass), None),
      (supportController.getCountDelete, ReferencialRouting.SUPPORT_COUNT_DELETE, Some(codeRead.getClass), None),
      (supportController.update, ReferencialRouting.SUPPORT_UPDATE, Some(Support.getClass), None),
      (supportController.delete, ReferencialRouting.SUPPORT_DELETE, Some(Support.getClass), None),
      (supportController.purge, ReferencialRouting.SUPPORT_PURGE, None, None),
      (supportController.replace, ReferencialRouting.SUPPORT_REPLACE, Some(replaceCodeRead.getClass), None)
    ))
}
