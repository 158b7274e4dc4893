// Stand-in for the maker's messaging library: one shared connection to the RabbitMQ broker named in application.conf.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{Channel, Connection, ConnectionFactory}
import com.typesafe.config.{Config, ConfigFactory}

object Broker {
  private var connection: Connection = _

  def channel(config: Config = ConfigFactory.load()): Channel = synchronized {
    if (connection == null || !connection.isOpen) {
      val factory = new ConnectionFactory()
      factory.setHost(config.getString("rabbitmq.host"))
      factory.setPort(config.getInt("rabbitmq.port"))
      factory.setUsername(config.getString("rabbitmq.username"))
      factory.setPassword(config.getString("rabbitmq.password"))
      connection = factory.newConnection()
    }
    connection.createChannel()
  }
}
