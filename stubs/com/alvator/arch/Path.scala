// Stand-in for the hosting platform's Path: a path of name elements, written "/a/b".
package com.alvator.arch

class Path(val elements: List[String]) {
  def /(name: String): Path = new Path(elements :+ name)

  def extension: Option[String] = elements.lastOption.collect {
    case name if name.lastIndexOf('.') >= 0 => name.substring(name.lastIndexOf('.') + 1)
  }

  override def toString: String = elements.map("/" + _).mkString
}

object Path {
  def apply(path: String): Path = new Path(path.split("/").filter(_.nonEmpty).toList)
}
