// Stand-in for the hosting platform's domain and the signed-in caller's credentials.
package com.alvator.arch

case class Domain(name: String)

case class Credentials(user: String, domain: Domain, groups: Set[String], isAdmin: Boolean)
