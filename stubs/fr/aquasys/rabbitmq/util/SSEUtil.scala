// Stand-in for the maker's messaging library: publishes server-sent event notices on their own exchange.
package fr.aquasys.rabbitmq.util

import fr.aquasys.rabbitmq.api.{Broker, RoutingStore}
import javax.inject.Singleton

@Singleton
class SSEUtil {
  private lazy val channel = {
    val channel = Broker.channel()
    channel.exchangeDeclare(RoutingStore.SSE_EXCHANGE, "topic")
    channel
  }

  def broadcast(routingKey: String, message: String): Unit = channel.synchronized {
    channel.basicPublish(RoutingStore.SSE_EXCHANGE, routingKey, null, message.getBytes("UTF-8"))
  }
}
