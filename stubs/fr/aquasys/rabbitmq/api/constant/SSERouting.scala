// Stand-in for the maker's messaging library: server-sent event routing keys, each equal to its own name.
package fr.aquasys.rabbitmq.api.constant

object SSERouting {
  val SSE_CITY_REFRESH = "SSE_CITY_REFRESH"
  val SSE_CONTRIBUTOR_REFRESH = "SSE_CONTRIBUTOR_REFRESH"
  val SSE_PARAMETER_REFRESH = "SSE_PARAMETER_REFRESH"
  val SSE_TAXON_REFRESH = "SSE_TAXON_REFRESH"
  val SSE_UNIT_REFRESH = "SSE_UNIT_REFRESH"
}
