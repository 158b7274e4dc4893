// Stand-in for the maker's utility library: reads a job's parameters from its first filter.
package fr.aquasys.utils

import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.domain.JobInput
import play.api.libs.json.{Json, Reads}

import scala.util.Try

object JobUtil {
  def getFiltersJobInput[T](jobInput: JobInput, jobExecutionId: Long, jobLogUtil: JobLogUtil, default: T, log: Boolean)(implicit reads: Reads[T]): T =
    jobInput.filters.flatMap(_.headOption) match {
      case None => default
      case Some(filter) =>
        Try(Json.parse(filter).as[T]).toOption match {
          case Some(parameters) =>
            if (log) jobLogUtil.log(jobExecutionId, JobState.INFO, "Job parameters : " + filter, "")
            parameters
          case None =>
            jobLogUtil.log(jobExecutionId, JobState.WARNING, "Unreadable job parameters, defaults used : " + filter, "")
            default
        }
    }
}
