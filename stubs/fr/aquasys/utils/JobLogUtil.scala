// Stand-in for the maker's utility library: one log line for each entry of a job's execution.
package fr.aquasys.utils

import javax.inject.Singleton
import play.api.Logger

@Singleton
class JobLogUtil {
  private val logger = Logger("job")

  def log(jobExecutionId: Long, state: String, message: String, station: String): Unit =
    logger.info(s"[job $jobExecutionId] [$state] ${if (station.isEmpty) "" else s"[$station] "}$message")
}
