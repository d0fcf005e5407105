// Stand-in for the hosting platform's Authentication: the signed-in caller of the request being dispatched.
package com.alvator.arch.security

import com.alvator.arch.{Credentials, Domain}

object Authentication {
  private val current = new ThreadLocal[Credentials]

  def withCredentials[A](creds: Option[Credentials])(body: => A): A = {
    current.set(creds.orNull)
    try body finally current.remove()
  }

  def credentials: Credentials =
    Option(current.get).getOrElse(throw new IllegalStateException("No signed-in caller"))

  def domain: Domain = credentials.domain
}
