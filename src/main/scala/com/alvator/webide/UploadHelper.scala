package com.alvator.webide

import java.io.InputStream
import com.alvator.http.server.Request
import org.apache.commons.fileupload._

/**
 * A thin wrapper around Apache Commons File Upload.
 */
class UploadHelper extends FileUpload {

  val POST_METHOD: String = "POST"

  /**
   * @param    req  HTTP servlet request
   * @return        whether or not this servlet request is multipart/form-data
   */
  def isMultipartContent(req: Request): Boolean = POST_METHOD.equalsIgnoreCase(req.method) match {
    // Non-POST requests count as not multipart, whatever their content type.
    case true  => FileUploadBase.isMultipartContent(new ServletRequestContext(req))
    case false => false
  }

  /**
   * @param  req  HTTP servlet request
   * @return      a list of items from this multipart HTTP servlet request
   */
  def parseRequest(req: Request): java.util.List[FileItem] = parseRequest(new ServletRequestContext(req))

  /**
   * @param  req  HTTP servlet request
   * @return      a Map of items from this multipart HTTP servlet request
   */
  def parseParameterMap(req: Request): java.util.Map[String,java.util.List[FileItem]] =
      parseParameterMap(new ServletRequestContext(req))

  /**
   * @param  req  HTTP servlet request
   * @return      an Iterator instance to traverse uploaded items
   */
  def getItemIterator(req: Request): FileItemIterator = super.getItemIterator(new ServletRequestContext(req))
}

object UploadHelper {
  /**
   * Returns a scrubbed version of the given filename, with path elements deleted and special characters replaced.
   * Note that this is no substitute for proper input validation.
   * @param  s  input string
   * @return    filename with all but the final path element removed and any special characters replaced by "_"
   */
  def safeName(s: String): String = {
    var t = s
    // Loops because the other separator may still be present after cutting at one: "a\b/c.txt"
    // gives "b/c.txt", then "c.txt". A name ending in a separator becomes "".
    while (t.contains("\\") || t.contains("/")) {
      if (t.contains("\\"))
        t = t.substring(t.lastIndexOf("\\")+1)
      else
        t = t.substring(t.lastIndexOf("/")+1)
    }
    "$&*?<>:".foldLeft(t) { (x, c) => x.replace(c.toString, "_") }
  }
}

class ServletRequestContext(request: Request) extends UploadContext {
  /**
   * Falls back to UTF-8 when the request declares no charset.
   */
  def getCharacterEncoding(): String = request.characterEncoding.getOrElse("UTF-8")
  def getContentType(): String = request.bodyType.getOrElse("application/octet-stream")
  def getContentLength(): Int = request.bodyLength
  def contentLength(): Long = try {
    // A malformed Content-length header falls back to the body length instead of failing.
    request.header("Content-length").map(_.toLong).getOrElse(getContentLength())
  } catch { case e: NumberFormatException => getContentLength() }
  def getInputStream(): InputStream = request.bodyStream
  override def toString(): String = s"ContentLength=${contentLength()}, ContentType=${getContentType()}"
}
