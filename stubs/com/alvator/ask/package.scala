// Stand-in for the hosting platform's ask helpers, on akka's ask pattern.
package com.alvator

import akka.actor.ActorRef
import akka.util.Timeout

import scala.concurrent.{Await, Future}

package object ask {
  /** Blocks for the answer. */
  def waitFor[T](future: Future[T])(implicit timeout: Timeout): T = Await.result(future, timeout.duration)
}

package ask {
  /**
   * `ReplyActorRef(ref) ? msg` is a Future of the answer, typed by the expected type. Scala infers
   * Nothing for T there, so the answer is cast where it is used, not checked here.
   */
  case class ReplyActorRef(ref: ActorRef) {
    def ?[T](msg: Any)(implicit timeout: Timeout): Future[T] =
      akka.pattern.ask(ref, msg).asInstanceOf[Future[T]]
  }
}
