// Stand-in for the maker's utility library: text to DateTime, None when absent or unreadable.
package fr.aquasys.utils

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.util.Try

object DateUtil {
  def formatDate(date: Option[String]): Option[DateTime] =
    date.flatMap(text => Try(DateTimeFormat.forPattern("yyyy-MM-dd").parseDateTime(text.trim.take(10))).toOption)

  def formatFullDate(date: Option[String]): Option[DateTime] =
    date.flatMap(text => Try(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(text.trim.replace('T', ' ').take(19))).toOption)
      .orElse(formatDate(date))
}
