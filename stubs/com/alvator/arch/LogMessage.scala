// Stand-in for the hosting platform's LogMessage: the outcome of a build step.
package com.alvator.arch

sealed trait LogMessage {
  def msg: String
}

object LogMessage {
  case object None extends LogMessage { val msg = "" }
  case class Info(msg: String) extends LogMessage
  case class Error(msg: String) extends LogMessage

  /** None when all are None; Error when any is an Error, else Info; the non-empty messages joined by new lines. */
  def merge(msgs: LogMessage*): LogMessage = {
    val text = msgs.map(_.msg).filter(_.nonEmpty).mkString("\n")
    if (msgs.exists(_.isInstanceOf[Error])) Error(text)
    else if (msgs.forall(_ == None)) None
    else Info(text)
  }
}
