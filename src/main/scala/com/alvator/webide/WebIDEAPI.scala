/*
 * Case classes modelling a tree of folders and files.
 */
package com.alvator.webide

object WebIDEAPI {

  /**
   * Folders nest recursively through childFolders.
   */
  case class Folder(name: String, path: String, childFolders: Array[Folder], childFiles: Array[File])
  case class File(name: String, path: String, mimeType: String)

}
