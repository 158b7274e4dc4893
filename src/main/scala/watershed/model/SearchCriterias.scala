package watershed.model

import play.api.libs.json.{Json, Reads}

/**
 * Watersheds whose code or name holds searchValue, case aside; all of them without it.
 */
case class SearchCriterias(searchValue: Option[String])

object SearchCriterias {
  implicit val reads: Reads[SearchCriterias] = Json.reads[SearchCriterias]
}
