/*
 * Carries out the web IDE's file commands (add file, add folder, rename, save-as, delete) and its
 * clean and deploy rebuilds. Each command joins the client's relative Path onto config.root. It
 * then checks the result with insideRoot before touching the disk. Every failure goes through
 * error, which logs the detailed message and sends the client a 400 with only a short label.
 * Deploy walks the tree from TreeBuilder.run and updates the assets of each file. Clean first
 * deletes config.deploy, then runs deploy.
 */
package com.alvator.webide

import java.io.File
import java.nio.file.{Files, LinkOption, Paths, StandardCopyOption}
import org.apache.commons.io.FileUtils
import com.alvator.arch.{LogMessage, LoggingHelper2, Path}
import com.alvator.http.server._
import com.alvator.webide.WebIDEAPI.Folder

object Actions extends LoggingHelper2 {
    /**
     * Both sides are normalized, so ".." segments are resolved before comparing: with root
     * /srv/ws, "a/../../etc" becomes /srv/etc and is rejected. startsWith compares whole path
     * elements, so /srv/ws2 does not count as inside /srv/ws.
     */
    private def insideRoot(config: WebIDEConfig, f: File): Boolean =
        f.toPath.toAbsolutePath.normalize.startsWith(
            Paths.get(config.rootAbsolute).toAbsolutePath.normalize)

    def addFile(config: WebIDEConfig, path: Path, newName: String): Response =
    {
        log.info(s"add-file: $path to $newName")
        val newFile = new File(config.root, (path / newName).toString)
        if (insideRoot(config, newFile)) {
            // Creates any missing intermediate folders so that nested names like "x/y.txt" work.
            // createNewFile then returns false if the file already exists, which gives "Create
            // failed".
            newFile.getParentFile.mkdirs()
            if (newFile.createNewFile()) OkResponse()
            else error("Create failed",
                       s"addFile create failed for path: ${newFile.getAbsolutePath}")
        }
        else error("Invalid path",
                   s"addFile invalid path: ${newFile.getAbsolutePath}")
    }

    def addFolder(config: WebIDEConfig, path: Path, newName: String): Response =
    {
        log.info(s"add-folder: $path to $newName")
        val newFolder = new File(config.root, (path / newName).toString)
        if (insideRoot(config, newFolder))
            // mkdirs returns false when the folder already exists, so adding an existing folder
            // reports "Create failed".
            if (newFolder.mkdirs()) OkResponse()
            else error("Create failed",
                       s"addFolder create failed for path: ${newFolder.getAbsolutePath}")
        else error("Invalid path",
                   s"addFolder invalid path: ${newFolder.getAbsolutePath}")
    }

    def rename(config: WebIDEConfig, path: Path, newPath: Path): Response =
    {
        log.info(s"rename: $path to $newPath")
        val existing = new File(config.root, path.toString)
        // Both the source and the target must pass insideRoot, and the source must already exist.
        if (insideRoot(config, existing) && existing.exists) {
            val target = new File(config.root, newPath.toString)
            if (insideRoot(config, target)) {
                target.getParentFile.mkdirs()
                try {
                    // No REPLACE_EXISTING is given, so an existing target makes move throw, and
                    // the catch turns that into "Rename failed". NOFOLLOW_LINKS moves a symbolic
                    // link itself rather than the file it points to.
                    Files.move(existing.toPath, target.toPath, LinkOption.NOFOLLOW_LINKS)
                    OkResponse()
                }
                catch {
                    case ex: Exception =>
                        error("Rename failed", s"rename failed: $ex")
                }
            }
            else error("Invalid new path",
                       s"rename invalid new path: $newPath")
        }
        else error("Invalid path", s"rename invalid path: $path")
    }

    def saveAs(config: WebIDEConfig, path: Path, newPath: Path): Response =
    {
        log.info(s"save-as: $path to $newPath")

        val existing = new File(config.root, path.toString)
        if (insideRoot(config, existing) && existing.exists) {
            val target = new File(config.root, newPath.toString)
            if (insideRoot(config, target)) {
                target.getParentFile.mkdirs()
                try {
                    // Unlike rename, this overwrites an existing target. For a directory source,
                    // Files.copy creates only an empty directory and copies none of its contents.
                    Files.copy(existing.toPath, target.toPath, StandardCopyOption.REPLACE_EXISTING)
                    OkResponse()
                }
                catch {
                    case ex: Exception =>
                        error("Save as failed", s"save as failed: $ex")
                }
            }
            else error("Invalid new path",
                       s"save as invalid new path: $newPath")
        }
        else error("Invalid path", s"save as invalid path: $path")
    }

    def delete(config: WebIDEConfig, path: Path): Response =
    {
        log.info(s"delete: $path")
        val deadFile = new File(config.root, path.toString)
        if (insideRoot(config, deadFile))
            // Directories are removed recursively with all their contents. For a plain file,
            // delete returns false if it is missing or cannot be removed.
            if(deadFile.isDirectory) {
                FileUtils.deleteDirectory(deadFile)
                OkResponse()
            } else if (deadFile.delete()) OkResponse()
            else error("Delete failed",
                        s"delete file failed for path: ${deadFile.getAbsolutePath}")
        else error("Invalid path", s"delete invalid path: ${deadFile.getAbsolutePath}")
    }

    def clean(config: WebIDEConfig): Response =
    {
        FileUtils.deleteDirectory(config.deploy);
        deploy(config)
    }

    def deploy(config: WebIDEConfig): Response =
    {
        // updates the assets of every file below f, recursing into subfolders
        def build(f: Folder): LogMessage =
        {
            val msgs = f.childFiles.map(c =>
                AssetManager.updateAssets(config, new File(config.root, c.path))) ++
                f.childFolders.map(folder => build(folder))
            LogMessage.merge(msgs: _*)
        }

        try {
            build(TreeBuilder.run(config.root)) match {
                // LogMessage.None is what the merge yields when no file produced a message. Any
                // other merged message is sent back as the response text.
                case LogMessage.None => OkResponse() // We're golden
                case msg             => TextResponse(msg.msg)
            }
        }
        catch {
            case ex: Exception => error("Deploy error", s"clean error: $ex")
        }
    }

    /**
     * The detailed msg, which may hold absolute paths or exception text, only goes to the log. The
     * client sees just the short ret label.
     */
    def error(ret: String, msg: String): Response =
    {
        log.error(msg)
        ErrorResponse(400, ret)
    }
}
