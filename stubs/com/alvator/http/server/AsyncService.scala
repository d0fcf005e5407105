// Stand-in for the hosting platform's asynchronous service actor and its route DSL.
package com.alvator.http.server

import java.util.regex.Pattern

import akka.actor.Actor
import akka.pattern.pipe
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.security.Authentication

import scala.concurrent.Future
import scala.util.control.NonFatal

/** A Request in, dispatched with its caller signed in, the Response piped back; a failure answers 500. */
trait AsyncService extends Actor with LoggingHelper2 {
  protected def dispatch(request: Request): Future[Response]

  def receive: Receive = {
    case request: Request =>
      import context.dispatcher
      val response =
        try Authentication.withCredentials(request.credentials)(dispatch(request))
        catch { case NonFatal(e) => Future.failed(e) }
      response.recover {
        case NonFatal(e) =>
          log.error(s"${request.method} ${request.path} failed", e)
          ErrorResponse(500)
      } pipeTo sender()
  }
}

/** Routes by method and path pattern; "*" matches the rest of the path, read as params(":splat"). */
trait AsyncStepMethodHandler {
  private var routes = Vector.empty[(String, Pattern, () => Future[Response])]
  private var current: (Request, Map[String, String]) = _

  def request: Request = current._1

  def params: Map[String, String] = current._2

  def get(pattern: String)(body: => Future[Response]): Unit = route("GET", pattern, body)
  def put(pattern: String)(body: => Future[Response]): Unit = route("PUT", pattern, body)
  def post(pattern: String)(body: => Future[Response]): Unit = route("POST", pattern, body)

  private def route(method: String, pattern: String, body: => Future[Response]): Unit =
    routes :+= ((method, Pattern.compile(pattern.split("\\*", -1).map(Pattern.quote).mkString("(.*)")), () => body))

  protected def dispatch(request: Request): Future[Response] = {
    val path = request.path.toString
    routes.iterator
      .map { case (method, pattern, body) => (method, pattern.matcher(path), body) }
      .find { case (method, matcher, _) => method == request.method && matcher.matches }
      .map { case (_, matcher, body) =>
        current = (request, if (matcher.groupCount > 0) Map(":splat" -> matcher.group(1)) else Map.empty)
        body()
      }
      .getOrElse(Future.successful(NotFoundResponse()))
  }
}
