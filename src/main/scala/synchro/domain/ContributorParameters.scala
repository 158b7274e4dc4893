/*
 * Two optional contributor flags, decoded from JSON with a macro-built Reads.
 */
package synchro.domain

import play.api.libs.json.Json
import play.api.libs.json.Reads

case class ContributorParameters(create: Option[Boolean] = Some(false), coord: Option[Boolean] = Some(false))

object ContributorParameters {
  /**
   * A missing field decodes as None; the Some(false) defaults are not applied.
   */
  implicit val jsonReads: Reads[ContributorParameters] = Json.reads[ContributorParameters]
}
