// Stand-in command-line sender: sends one RPC and prints its reply, or publishes one job message.
//   rpc <exchange> <routingKey> <json> <user>
//   job <routingKey> <jobInputJson>
package standin

import com.rabbitmq.client.AMQP
import fr.aquasys.rabbitmq.api.{Broker, RoutingStore}

import java.util.UUID
import java.util.concurrent.{ArrayBlockingQueue, TimeUnit}
import scala.jdk.CollectionConverters._

object Sender {
  def rpc(exchange: String, routingKey: String, json: String, user: String, timeoutSeconds: Int = 60): Option[String] = {
    val channel = Broker.channel()
    try {
      val replyQueue = channel.queueDeclare().getQueue
      val correlationId = UUID.randomUUID().toString
      val replies = new ArrayBlockingQueue[String](1)
      channel.basicConsume(replyQueue, true, (_: String, delivery: com.rabbitmq.client.Delivery) =>
        if (delivery.getProperties.getCorrelationId == correlationId) replies.offer(new String(delivery.getBody, "UTF-8")), (_: String) => ())
      val properties = new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo(replyQueue)
        .headers(Map[String, AnyRef]("user" -> user, "module" -> "REFERENTIAL").asJava).build()
      channel.basicPublish(exchange, routingKey, properties, json.getBytes("UTF-8"))
      Option(replies.poll(timeoutSeconds.toLong, TimeUnit.SECONDS))
    } finally channel.close()
  }

  def job(routingKey: String, jobInput: String): Unit = {
    val channel = Broker.channel()
    try channel.basicPublish(RoutingStore.JOB_EXCHANGE, routingKey, null, jobInput.getBytes("UTF-8"))
    finally channel.close()
  }

  def main(args: Array[String]): Unit = {
    args.toList match {
      case "rpc" :: exchange :: routingKey :: json :: user :: Nil =>
        println(rpc(exchange, routingKey, json, user).getOrElse("No reply"))
      case "job" :: routingKey :: jobInput :: Nil =>
        job(routingKey, jobInput)
        println("Job message sent on " + routingKey)
      case _ =>
        println("usage: rpc <exchange> <routingKey> <json> <user> | job <routingKey> <jobInputJson>")
    }
    System.exit(0)
  }
}
