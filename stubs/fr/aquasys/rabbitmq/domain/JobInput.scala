// Stand-in for the maker's messaging library: the body of a job message.
package fr.aquasys.rabbitmq.domain

import play.api.libs.json.{Json, OFormat}

case class JobInput(jobExecutionId: Long, filters: Option[Seq[String]], user: Option[String])

object JobInput {
  implicit val format: OFormat[JobInput] = Json.format[JobInput]
}
