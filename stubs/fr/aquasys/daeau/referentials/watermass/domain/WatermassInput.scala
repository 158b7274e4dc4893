// Stand-in for the maker's data-access library: the reader of a watermass code in a message.
package fr.aquasys.daeau.referentials.watermass.domain

import play.api.libs.json.{Reads, __}

object WatermassInput {
  val codeReads: Reads[String] = (__ \ "code").read[String]
}
