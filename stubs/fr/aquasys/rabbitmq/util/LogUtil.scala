// Stand-in for the maker's messaging library: logging through Play's Logger.
package fr.aquasys.rabbitmq.util

import javax.inject.Singleton
import play.api.Logger

@Singleton
class LogUtil {
  private val logger = Logger("application")

  def error(message: String): Unit = logger.error(message)

  def printError(e: Throwable): Unit = logger.error(e.getMessage, e)
}
