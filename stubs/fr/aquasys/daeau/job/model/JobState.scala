// Stand-in for the maker's job library: the states a job log line carries.
package fr.aquasys.daeau.job.model

object JobState {
  val INFO = "info"
  val WARNING = "warning"
  val ERROR = "error"
  val SUCCESS = "success"
  val PROGRESS = "progress"
  val NOTHING_TO_DO = "nothing_to_do"
  val END_DATA = "end_data"
}
