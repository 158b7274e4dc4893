// Stand-in for the maker's messaging library: serves the routes that initRPC2() returns over RabbitMQ.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{AMQP, DefaultConsumer, Envelope}
import fr.aquasys.rabbitmq.util.ErrorUtil
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

import scala.jdk.CollectionConverters._

trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])

  private val (rpcConfiguration, rpcQueue, rpcExchange, rpcRoutes) = initRPC2()
  private val rpcHandlers = rpcRoutes.map(route => route._2 -> route._1).toMap
  private val rpcChannel = Broker.channel(rpcConfiguration.underlying)

  rpcChannel.exchangeDeclare(rpcExchange, "direct")
  rpcChannel.queueDeclare(rpcQueue, false, false, false, null)
  rpcRoutes.foreach(route => rpcChannel.queueBind(rpcQueue, rpcExchange, route._2))
  rpcChannel.basicConsume(rpcQueue, true, new DefaultConsumer(rpcChannel) {
    override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit = {
      val headers: Map[String, Any] = Option(properties.getHeaders).map(_.asScala.toMap.map {
        case (key, value) => key -> (if (value.isInstanceOf[com.rabbitmq.client.LongString]) value.toString else value)
      }).getOrElse(Map())
      def header(name: String) = headers.get(name).map(_.toString).getOrElse("")
      val reply = try {
        rpcHandlers(envelope.getRoutingKey)(Json.parse(body), headers, header("module"), header("user"))
      } catch {
        case e: Throwable => ErrorUtil.jsonError("Error on " + envelope.getRoutingKey + " : " + e.getMessage, 500)
      }
      if (properties.getReplyTo != null) {
        val replyProperties = new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build()
        rpcChannel.basicPublish("", properties.getReplyTo, replyProperties, reply.getBytes("UTF-8"))
      }
    }
  })
}
