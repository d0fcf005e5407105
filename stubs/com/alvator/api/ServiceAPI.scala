// Stand-in for the hosting platform's service API: the static-asset request and the host's routers.
package com.alvator.api

import akka.actor.ActorRef
import com.alvator.arch.{Credentials, Path}
import com.alvator.http.server.Request

object ServiceAPI {
  type IStaticRoute = ActorRef

  val BlankRequest: Request = Request(new Path(Nil))

  /** Asks the domain router for the web asset at request's path, each `${name}` of lookup replaced by its value. */
  case class StaticRequest(creds: Credentials, request: Request, lookup: Map[String, String])
}

/** The host registers its domain router here when it starts. */
object ServiceSettings {
  @volatile private[alvator] var domainRouter: ActorRef = _

  def getDomainRouter: ActorRef = domainRouter

  def getStaticRoute: ServiceAPI.IStaticRoute = domainRouter
}

trait ShutdownHandler
