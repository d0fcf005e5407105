/*
 * Deploys one source file into the deploy tree, keeping its path relative to the configured root.
 * If a build.xml sits beside the source, an Ant build runs into the target directory; otherwise
 * the file is copied only when newer than the target. Exceptions are logged and returned as an
 * error message.
 */
package com.alvator.webide

import java.io._
import java.nio.file.{Files, StandardCopyOption}

import com.alvator.arch._

object AssetManager extends LoggingHelper2 {
  def updateAssets(config: WebIDEConfig, srcFile: File): LogMessage = {
    try {
      val src   = srcFile.getAbsolutePath

      log.info(s"Updating assets: ${src}")
      // With root "/w" and source "/w/a/b.css" this gives "/a/b.css", deployed under the deploy
      // root.
      val shortPath     = src.stripPrefix(config.rootAbsolute)
      val target        = new File(config.deployAbsolute, shortPath)

      val buildFile = new File(srcFile.getParentFile, "build.xml")
      // A build.xml takes precedence over the timestamp check, so the build runs on every call.
      if (buildFile.exists && buildFile.isFile) {
        val deployDir   = target.getParentFile
        deployDir.mkdirs
        AntBuilder.run(buildFile, srcFile, deployDir)
      } else if (srcFile.lastModified > target.lastModified) {
        log.info(s"Deploying ${shortPath}")
        target.getParentFile.mkdirs
        Files.copy(srcFile.toPath, target.toPath, StandardCopyOption.REPLACE_EXISTING)
        LogMessage.Info(s"Asset updated: ${shortPath}")
      } else LogMessage.None
    } catch {
      case e:Exception =>
        val msg =  s"Error updating assets for: ${srcFile.getAbsolutePath}"
        log.error(msg, e)
        LogMessage.Error(msg)
    }
  }
}
