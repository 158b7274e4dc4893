// Stand-in for the maker's utility library: readers of the common message fields.
package fr.aquasys.utils

import play.api.libs.json.{Reads, __}

object CommonReadUtil {
  val userReads: Reads[String] = (__ \ "user").read[String]
  val codeReads: Reads[String] = (__ \ "code").read[String]
  val idReads: Reads[Int] = (__ \ "id").read[Int]
}
