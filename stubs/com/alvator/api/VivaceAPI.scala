// Stand-in for the hosting platform's data server (Vivace): a client per domain answers GetData from
// the files under <folder>/<domain>.
package com.alvator.api

import java.io.File

import akka.actor.{Actor, ActorRef}
import akka.util.{ByteString, Timeout}
import com.alvator.arch.{Domain, FileData, Path}

import scala.collection.mutable
import scala.concurrent.duration._

object VivaceAPI {
  case class GetData(path: Path)
  case class DataNode(data: ByteString)
  case class GetDataResponse(optData: Option[DataNode])
}

class VivaceClient(folder: File) extends Actor {
  import VivaceAPI._

  def receive: Receive = {
    case GetData(path) =>
      val file = new File(folder, path.toString)
      sender() ! GetDataResponse(
        if (file.isFile) Some(DataNode(ByteString(file.data))) else None)
  }
}

object VivaceSettings {
  implicit val DefaultTimeout: Timeout = Timeout(10.seconds)

  /** Set by the host: starts the client of a domain. */
  @volatile private[alvator] var connect: Domain => ActorRef = _
  private val clients = mutable.Map.empty[String, ActorRef]

  def getVivaceClient(domain: Domain): ActorRef =
    clients.synchronized(clients.getOrElseUpdate(domain.name, connect(domain)))
}
