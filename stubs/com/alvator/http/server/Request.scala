// Stand-in for the hosting platform's HTTP request and responses.
package com.alvator.http.server

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.charset.StandardCharsets.UTF_8

import com.alvator.arch.{Credentials, Path}

/** path is below the servlet; credentials are the signed-in caller's. */
case class Request(path: Path, method: String = "GET", webapp: Path = new Path(Nil), servlet: String = "",
                   headers: Map[String, String] = Map.empty, bodyBytes: Array[Byte] = Array.emptyByteArray,
                   credentials: Option[Credentials] = None) {
  def header(name: String): Option[String] = headers.collectFirst { case (k, v) if k.equalsIgnoreCase(name) => v }

  def bodyType: Option[String] = header("Content-Type")

  def characterEncoding: Option[String] =
    bodyType.flatMap(t => "(?i)charset=\"?([^\";]+)".r.findFirstMatchIn(t)).map(_.group(1).trim)

  def bodyLength: Int = bodyBytes.length

  def bodyStream: InputStream = new ByteArrayInputStream(bodyBytes)

  def bodyText: String = new String(bodyBytes, characterEncoding.getOrElse(UTF_8.name))
}

class Response(val status: Int, val contentType: String, val body: Array[Byte])

object OkResponse {
  def apply(): Response = new Response(200, "text/plain", Array.emptyByteArray)
}

object TextResponse {
  def apply(text: String): Response = new Response(200, "text/plain; charset=UTF-8", text.getBytes(UTF_8))
}

object JSONResponse {
  def apply(json: String): Response = new Response(200, "application/json", json.getBytes(UTF_8))
}

object ByteArrayResponse {
  def apply(contentType: String, bytes: Array[Byte]): Response = new Response(200, contentType, bytes)
}

object NotFoundResponse {
  def apply(): Response = ErrorResponse(404, "Not Found")
}

object ErrorResponse {
  def apply(code: Int): Response = apply(code, None)
  def apply(code: Int, text: String): Response = apply(code, Some(text))
  def apply(code: Int, text: Option[String]): Response =
    new Response(code, "text/plain; charset=UTF-8", text.getOrElse("").getBytes(UTF_8))
}
