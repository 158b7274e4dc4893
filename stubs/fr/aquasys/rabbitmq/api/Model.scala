// Stand-in for the maker's messaging library: a job consuming the messages sent with its routing key.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{AMQP, DefaultConsumer, Envelope}
import fr.aquasys.rabbitmq.domain.JobInput
import play.api.Logger
import play.api.libs.json.Json

trait Model {
  def getRoutingKey(): String

  def execute(routingKey: String, jobInput: JobInput): Unit

  private val jobChannel = Broker.channel()
  jobChannel.exchangeDeclare(RoutingStore.JOB_EXCHANGE, "direct")
  jobChannel.queueDeclare(getRoutingKey(), false, false, false, null)
  jobChannel.queueBind(getRoutingKey(), RoutingStore.JOB_EXCHANGE, getRoutingKey())
  jobChannel.basicConsume(getRoutingKey(), true, new DefaultConsumer(jobChannel) {
    override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit =
      try execute(envelope.getRoutingKey, Json.parse(body).as[JobInput]) catch {
        case e: Throwable => Logger(getClass).error("Job " + envelope.getRoutingKey + " failed", e)
      }
  })
}
