// Stand-in for the hosting platform's ARM: closes what it manages when the body ends, thrown or not.
package com.alvator.arch

class ARM {
  private var managed = List.empty[AutoCloseable]

  def manage[T <: AutoCloseable](resource: T): T = {
    managed ::= resource
    resource
  }
}

object ARM {
  def run[A](body: ARM => A): A = {
    val arm = new ARM
    try body(arm) finally arm.managed.foreach(_.close())
  }
}
