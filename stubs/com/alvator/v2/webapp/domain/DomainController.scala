// Stand-in for the hosting platform's domain controller: its one cache per JVM.
package com.alvator.v2.webapp.domain

import scalacache.ScalaCache
import scalacache.guava.GuavaCache

object DomainController {
  val cache: ScalaCache = ScalaCache(GuavaCache())
}
