// Stand-in for the maker's messaging library: the exchange names and the per-route options slot.
package fr.aquasys.rabbitmq.api

object RoutingStore {
  val RPC_EXCHANGE = "RPC_EXCHANGE"
  val JOB_EXCHANGE = "JOB_EXCHANGE"
  val SSE_EXCHANGE = "SSE_EXCHANGE"
}

case class AquaparcOptions()
