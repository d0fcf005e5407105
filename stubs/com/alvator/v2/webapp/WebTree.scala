// Stand-in for the hosting platform's web tree: the web assets in the classpath folder "webtree".
package com.alvator.v2.webapp

import java.nio.file.Paths

import org.apache.commons.io.IOUtils

object WebTree {
  def optData(path: String): Option[Array[Byte]] =
    Option(getClass.getResourceAsStream("/webtree" + Paths.get("/", path).normalize)).map { in =>
      try IOUtils.toByteArray(in) finally in.close()
    }
}
