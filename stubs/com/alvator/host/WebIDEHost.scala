// Stand-in for the platform that hosts the service: starts the actor system, the domain router, the
// data server's clients and the WebIDEService actor, and serves it over HTTP at /<servlet>, signing
// callers in with HTTP Basic against the users of the settings (a stand-in for the sign-in service).
package com.alvator.host

import java.io.File
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import java.util.concurrent.Executors

import akka.actor.{Actor, ActorSystem, Props}
import akka.pattern.ask
import akka.util.Timeout
import com.alvator.api.ServiceAPI.StaticRequest
import com.alvator.api.{ServiceSettings, VivaceClient, VivaceSettings}
import com.alvator.arch.{Credentials, Domain, MimeInfo, Path}
import com.alvator.http.server._
import com.alvator.v2.webapp.WebTree
import com.alvator.webide.WebIDEService
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.commons.io.IOUtils

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

/** Answers StaticRequest with the web asset at the request's path, each `${name}` of the lookup replaced. */
class DomainRouter extends Actor {
  def receive: Receive = {
    case StaticRequest(creds, request, lookup) =>
      sender() ! WebTree.optData(request.path.toString).fold(NotFoundResponse()) { data =>
        val text = lookup.foldLeft(new String(data, UTF_8)) { case (t, (name, value)) => t.replace("${" + name + "}", value) }
        val mimeType = request.path.extension.flatMap(MimeInfo.getInstance(creds.domain).mimeType)
        ByteArrayResponse(mimeType.getOrElse(MimeInfo.DefaultMimeType).value, text.getBytes(UTF_8))
      }
  }
}

object WebIDEHost {
  def main(args: Array[String]): Unit = {
    val server = start(ConfigFactory.load())
    println(s"WebIDE listening on port ${server.getAddress.getPort}")
  }

  def start(config: Config): HttpServer = {
    val settings = config.getConfig("host")
    val system = ActorSystem("webide", config)
    ServiceSettings.domainRouter = system.actorOf(Props[DomainRouter], "router")
    val vivace = new File(settings.getString("vivace"))
    VivaceSettings.connect = domain => system.actorOf(Props(classOf[VivaceClient], new File(vivace, domain.name)))
    val service = system.actorOf(Props[WebIDEService], "webide")

    val servlet = settings.getString("servlet")
    val users = settings.getConfigList("users").asScala.map(user => user.getString("name") -> user).toMap
    def signIn(authorization: String): Option[Credentials] = for {
      basic <- Option(authorization).filter(_.startsWith("Basic "))
      Array(name, password) <- Try(new String(Base64.getDecoder.decode(basic.drop(6).trim), UTF_8).split(":", 2)).toOption
      user <- users.get(name).filter(_.getString("password") == password)
    } yield Credentials(name, Domain(user.getString("domain")), user.getStringList("groups").asScala.toSet, user.getBoolean("admin"))

    implicit val timeout: Timeout = Timeout(settings.getDuration("timeout").toMillis.millis)
    val server = HttpServer.create(new InetSocketAddress(settings.getInt("port")), 0)
    server.createContext("/" + servlet, new HttpHandler { def handle(exchange: HttpExchange): Unit = try {
      val response = signIn(exchange.getRequestHeaders.getFirst("Authorization")) match {
        case None =>
          exchange.getResponseHeaders.set("WWW-Authenticate", "Basic realm=\"" + servlet + "\"")
          ErrorResponse(401, "Sign-in required")
        case Some(creds) =>
          val headers = exchange.getRequestHeaders.asScala.collect { case (k, v) if !v.isEmpty => k -> v.get(0) }.toMap
          val request = Request(Path(exchange.getRequestURI.getPath.stripPrefix("/" + servlet)), exchange.getRequestMethod,
            new Path(Nil), servlet, headers, IOUtils.toByteArray(exchange.getRequestBody), Some(creds))
          Try(Await.result((service ? request).mapTo[Response], timeout.duration)).getOrElse(ErrorResponse(500))
      }
      exchange.getResponseHeaders.set("Content-Type", response.contentType)
      exchange.sendResponseHeaders(response.status, if (response.body.isEmpty) -1 else response.body.length)
      exchange.getResponseBody.write(response.body)
    } finally exchange.close() })
    server.setExecutor(Executors.newCachedThreadPool())
    server.start()
    server
  }
}
