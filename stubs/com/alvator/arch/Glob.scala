// Stand-in for the hosting platform's shell globs, matched by the JDK's PathMatcher.
package com.alvator.arch

import java.nio.file.{FileSystems, Paths}

case class Glob(pattern: String)

object GlobMatcher {
  def matches(fileName: String, glob: Glob): Boolean =
    FileSystems.getDefault.getPathMatcher("glob:" + glob.pattern).matches(Paths.get(fileName))
}
