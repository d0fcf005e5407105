/*
 * Runs an Ant target chosen by a source file's name and returns the target's logged output. Each
 * target name in a build file is also used as a glob pattern, and the first pattern that matches
 * the file name selects the target of that name. Builders are cached by the build file's absolute
 * path and rebuilt when its modification time changes. Each builder holds one Ant project and one
 * output listener, and runs on the same builder are serialized by locking on it.
 */
package com.alvator.webide

import java.io._
import java.util.concurrent.ConcurrentHashMap

import com.alvator.arch._
import org.apache.tools.ant._

import scala.collection.concurrent
import scala.collection.mutable.ArrayBuffer
import scala.xml._

import scala.collection.JavaConverters._

object AntBuilder extends LoggingHelper2 {
  /**
   * Keyed by absolute path, so two relative paths to the same file share one entry.
   */
  private val cache: concurrent.Map[String, AntBuilder] = new ConcurrentHashMap[String, AntBuilder]().asScala

  class BuildOutputListener extends BuildListener  {
    private val buffer = new ArrayBuffer[String]
    def reset() = buffer.clear()
    def buildStarted(ev: BuildEvent)    = buffer.clear()
    def buildFinished(ev: BuildEvent)   = {}
    def targetStarted(ev: BuildEvent)   = {}
    def targetFinished(ev: BuildEvent)  = {}
    def taskStarted(ev: BuildEvent)     = {}
    def taskFinished(ev: BuildEvent)    = {}
    def messageLogged(ev: BuildEvent) = {
      // only keep messages of INFO priority or more important
      if (ev.getPriority <= Project.MSG_INFO) Option(ev.getMessage).foreach(record(_))
    }
    def record(msg: String) = {
      val s = msg.trim
      // Messages that are empty after trimming are dropped, so blank lines never reach the output.
      if (s.length > 0) buffer += s
    }
    override def toString() = buffer.toArray.mkString("\n")
  }

  def run(buildFile: File, srcFile: File, deployDir: File): LogMessage = {
    val antBuilder = load(buildFile)
    import antBuilder._
    val srcName = srcFile.getName
    // Patterns keep the target order of the build file, so with targets "*.scala" then "Main*",
    // the name "Main.scala" selects "*.scala".
    patterns.find(x => GlobMatcher.matches(srcName, x)) match {
      case Some(glob)   =>
        val targets = project.getTargets
        Option(targets.get(glob.pattern)) match {
          case Some(target) =>
            val srcDir    = srcFile.getParentFile.getAbsolutePath
            runTarget(antBuilder, target, srcDir, srcFile.getName, deployDir.getAbsolutePath)
          case None =>
            val msg = s"Can't find target: ${glob.pattern}"
            log.error(msg)
            LogMessage.Error(msg)
        }
      case None =>
        log.info(s"No pattern matches ${srcName}")
        LogMessage.Error("No pattern matches")
    }
  }

  def runTarget(antBuilder: AntBuilder, target: Target, srcDir: String, srcName: String, deployDir: String): LogMessage  = antBuilder.synchronized {
    import antBuilder._
    // These properties are set on the cached project shared by every run of this build file, so
    // each run overwrites the previous values, and runs of the same build file take turns.
    project.setProperty("src.dir", srcDir)
    project.setProperty("src.name", srcName)
    project.setProperty("deploy.dir", deployDir)
    // Clears output left by the previous run so the result holds only this run's messages.
    antBuilder.buildListener.reset()
    log.infoElapsedTime("Executing " + target.getName) {
      try {
        target.execute
        val results = buildListener.toString
        LogMessage.Info(results)
      } catch {
        // The exception itself is not reported; the caller gets only the messages logged before
        // it.
        case e: Exception =>
          val results = buildListener.toString
          LogMessage.Error(results)
      }
    }
  }

  def load(buildFile: File): AntBuilder = {
    val ts = buildFile.lastModified
    cache.get(buildFile.getAbsolutePath) match {
      case Some(ab) =>
        // Any change in modification time, earlier or later, triggers a reparse.
        if (ab.ts == ts) ab else createBuilder(buildFile)
      case None     =>
        createBuilder(buildFile)
    }
  }

  private def createBuilder(file: File): AntBuilder = {
    val ts = file.lastModified
    val p = new Project
    p.init
    p.setUserProperty("ant.version", Main.getAntVersion)
    val helper = ProjectHelper.getProjectHelper
    try {
      helper.parse(p, file)
      val buildXml = XML.loadFile(file)
      // Target names are read by parsing the file again as plain XML, separately from Ant's own
      // parse.
      val names = (buildXml \ "target" ).toArray.map((x: Node) => x ^ "@name")
      log.info("Available targets: " + names.mkString("[", ",", "]"))
      val globs = names.map(Glob(_))
      val ret = new AntBuilder(ts, p, globs)
      cache.put(file.getAbsolutePath, ret)
      ret
    } catch {
      case e: Exception =>
        log.error(s"Load ${file.getAbsolutePath} failed: ${e}", e)
        // This builder is not cached, so a build file that fails to load is parsed again on every
        // run.
        new AntBuilder(ts, p, Array.empty[Glob])
    }
  }
}

class AntBuilder(val ts: Long, val project: Project, val patterns: Array[Glob]) {
  import AntBuilder._
  val buildListener = new BuildOutputListener
  // The listener is attached once here and reused, with its buffer reset, for every run.
  project.addBuildListener(buildListener)
}
