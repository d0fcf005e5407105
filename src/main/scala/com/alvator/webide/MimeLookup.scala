package com.alvator.webide

import com.alvator.arch.{MimeType, MimeTypes}

/**
 * Provides a mapping between any given extension (as a string)
 *  and the corresponding MimeType, returning Default for unknown extensions.
 */
object MimeLookup {
  /** All recognized file extensions and their corresponding MIME types. */
  val ExtMap: Map[String, MimeType] = Map[String,MimeType](
    "css"     -> MimeTypes.CSS,
    "coffee"  -> MimeTypes.COFFEESCRIPT,
    "gif"     -> MimeTypes.GIF,
    "htm"     -> MimeTypes.HTML,
    "html"    -> MimeTypes.HTML,
    "jpg"     -> MimeTypes.JPEG,
    "jpeg"    -> MimeTypes.JPEG,
    "js"      -> MimeTypes.JAVASCRIPT,
    "json"    -> MimeTypes.JSON,
    "png"     -> MimeTypes.PNG,
    "rb"      -> new MimeType("text/x-ruby"),
    "scss"    -> MimeTypes.CSS,
    "ts"      -> MimeTypes.TYPESCRIPT,
    "txt"     -> MimeTypes.TEXT,
    "xml"     -> MimeTypes.XML
  )

  /**
   * Returns the associated MimeType for the given extension.
   *  @param  ext  typically the extension of a file in the user storage area
   *  @return      the corresponding MimeType or `Default` if `ext` is unknown
   */
  def getMimeType(ext: String): MimeType = ExtMap.getOrElse(ext, MimeTypes.DEFAULT)
}
