// Stand-in for the hosting platform's com.alvator.arch package (not the platform's code).
package com.alvator

import java.io.File
import java.nio.file.Files

import scala.xml.Node

package object arch {
  /** `node ^ "@name"` gives the text of that attribute (or child) of the node. */
  implicit class node2Rich(node: Node) {
    def ^(name: String): String = (node \ name).text
  }

  implicit class FileData(file: File) {
    def data: Array[Byte] = Files.readAllBytes(file.toPath)
  }
}
