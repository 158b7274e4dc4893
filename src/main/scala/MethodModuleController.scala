/*
 * Registers the method referential's RPC handlers. initRPC2 returns the configuration, the method
 * RPC routing name, the shared RPC exchange and entries that pair MethodController functions with
 * routing keys, read counts, read, create, update, delete, purge and replace. All handlers take
 * JSON, a map and two strings and return a string.
 */
import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.methode.model.Method
import fr.aquasys.rabbitmq.api._
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import method.MethodController
import play.api.Configuration

@Singleton
class MethodModuleController @Inject() (implicit methodController: MethodController, configuration: Configuration) extends RPC2 {

  /**
   * Reads and delete counts are tagged with Method.codeRead's class, and replace with
   * replaceCodeRead's. Create, update and delete carry the Method companion's class, while list,
   * count and purge carry none. No entry sets options.
   */
  override def initRPC2(): (Configuration, String, String, Seq[(((play.api.libs.json.JsValue, Map[String, Any], String, String) => String), String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, ReferencialRouting.REFERENCIAL_METHOD_RPC, RoutingStore.RPC_EXCHANGE,
      Seq(
        (methodController.getMethods, ReferencialRouting.METHOD_ALL_READ, None, None),
        (methodController.getCount, ReferencialRouting.METHOD_COUNT, None, None),
        (methodController.getMethod, ReferencialRouting.METHOD_READ, Some(Method.codeRead.getClass), None),

        (methodController.create, ReferencialRouting.METHOD_CREATE, Some(Method.getClass), None),

        (methodController.getCountDelete, ReferencialRouting.METHOD_COUNT_DELETE, Some(Method.codeRead.getClass), None),
        (methodController.update, ReferencialRouting.METHOD_UPDATE, Some(Method.getClass), None),
        (methodController.delete, ReferencialRouting.METHOD_DELETE, Some(Method.getClass), None),
        (methodController.purge, ReferencialRouting.METHOD_PURGE, None, None),

        (methodController.replace, ReferencialRouting.METHOD_REPLACE, Some(Method.replaceCodeRead.getClass), None)
      ))
}
