// Stand-in for the hosting platform's logging helper: logs through java.util.logging.
package com.alvator.arch

import java.util.logging.{Level, Logger => JulLogger}

trait LoggingHelper2 {
  val log: Logger = new Logger(getClass.getName)
}

class Logger(name: String) {
  private val logger = JulLogger.getLogger(name)

  def info(msg: String): Unit = logger.info(msg)
  def error(msg: String): Unit = logger.severe(msg)
  def error(msg: String, ex: Throwable): Unit = logger.log(Level.SEVERE, msg, ex)

  /** Runs body, logs the label with the time it took, and returns body's value. */
  def infoElapsedTime[A](label: String)(body: => A): A = {
    val start = System.nanoTime
    try body finally info(s"$label took ${(System.nanoTime - start) / 1000000} ms")
  }
}
