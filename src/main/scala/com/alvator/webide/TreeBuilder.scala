package com.alvator.webide

import java.io.IOException
import java.nio.file.{FileVisitResult, Files, Path, SimpleFileVisitor}
import java.nio.file.attribute.BasicFileAttributes
import scala.collection.mutable.ArrayBuffer
import com.alvator.webide.WebIDEAPI._

/**
 * Builds a tree representation of the workspace folders for the IDE.
 */
object TreeBuilder {

  class FolderBuilder(val name: String, val path: String, val parent: Option[FolderBuilder]) {
    // note: the code below only works because addFolder() does not use any class field initialized here
    parent.foreach { _.addFolder(this) }

    private val childFolders = new ArrayBuffer[FolderBuilder]
    private val childFiles = new ArrayBuffer[File]
    def addFolder(folder: FolderBuilder): Unit = childFolders += folder
    def addFile(file: File): Unit = childFiles += file
    /**
     * Children are sorted by name at every level.
     */
    def toFolder(): Folder = Folder(name, path,
      childFolders.map(_.toFolder()).toArray.sortBy(_.name),
      childFiles.toArray.sortBy(_.name))
  }

  def isHidden(f: java.io.File): Boolean = {
    val name = f.getName
    name.startsWith(".") || name.endsWith("~")
  }

  /**
   * Generates a tree listing of all non-hidden files below `root`.
   */
  def run(root: java.io.File): Folder = {

    // Cursor for the directory being visited: preVisitDirectory pushes a child, postVisitDirectory
    // pops back to its parent.
    var currentFolder = new FolderBuilder("", "/", None)
    val start = root.toPath
    val prefix = root.getAbsolutePath

    // The walk also pre-visits root itself, so root becomes the only child of the synthetic ""
    // folder, with path "".
    Files.walkFileTree(start, new SimpleFileVisitor[Path]() {
      override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = {
        val f = file.toFile
        // Path relative to root with a leading separator, e.g. root /ws and file /ws/a/b.js give
        // "/a/b.js".
        val fullPath = f.getAbsolutePath.stripPrefix(prefix)
        if (!isHidden(f)) {
          val ext = com.alvator.arch.Path(fullPath).extension.getOrElse("")
          // look up MimeType based on the file extension
          val mimeType = MimeLookup.getMimeType(ext)
          currentFolder.addFile(File(f.getName, fullPath, mimeType.value))
        }
        FileVisitResult.CONTINUE
      }

      override def preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult = {
        val d = dir.toFile
        // Directories are hidden only by a leading dot. This push and the pop in
        // postVisitDirectory must use the same test, or the cursor drifts and the pop throws.
        if (d.getName.startsWith(".")) FileVisitResult.SKIP_SUBTREE
        else {
          val fullPath = d.getAbsolutePath.stripPrefix(prefix)
          currentFolder = new FolderBuilder(d.getName, fullPath, Some(currentFolder))
          FileVisitResult.CONTINUE
        }
      }

      override def postVisitDirectory(dir: Path, ex: IOException): FileVisitResult = {
        val d = dir.toFile
        if (!d.getName.startsWith("."))
          currentFolder = currentFolder.parent.getOrElse(throw new IllegalStateException("No parent!"))
        FileVisitResult.CONTINUE
      }
    })
    val holder: Folder = currentFolder.toFolder()
    // skip the root folder for most projects (which means there will be only one top-level folder)
    holder.childFolders match {
      case Array(only) => only
      case _           => holder
    }
  }

}
