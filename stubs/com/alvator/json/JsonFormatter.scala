// Stand-in for the hosting platform's JSON writer, on json4s.
package com.alvator.json

import org.json4s.{DefaultFormats, Formats}
import org.json4s.native.Serialization

object JsonFormatter {
  private implicit val formats: Formats = DefaultFormats

  def build(value: AnyRef): String = Serialization.write(value)
}
