// Stand-in for the hosting platform's MIME types; MimeInfo answers from the service's own MimeLookup table.
package com.alvator.arch

import com.alvator.webide.MimeLookup

class MimeType(val value: String)

object MimeTypes {
  val CSS = new MimeType("text/css")
  val COFFEESCRIPT = new MimeType("text/coffeescript")
  val GIF = new MimeType("image/gif")
  val HTML = new MimeType("text/html")
  val JPEG = new MimeType("image/jpeg")
  val JAVASCRIPT = new MimeType("text/javascript")
  val JSON = new MimeType("application/json")
  val PNG = new MimeType("image/png")
  val TYPESCRIPT = new MimeType("application/typescript")
  val TEXT = new MimeType("text/plain")
  val XML = new MimeType("application/xml")
  val DEFAULT = new MimeType("application/octet-stream")
}

object MimeInfo {
  val DefaultMimeType: MimeType = MimeTypes.DEFAULT

  /** Every domain shares the one table. */
  def getInstance(domain: Domain): MimeInfo.type = this

  def mimeType(ext: String): Option[MimeType] = MimeLookup.ExtMap.get(ext)
}
