/*
 * Exercises the WebIDE service end to end over HTTP. TestService starts one host per JVM on the
 * first use of port, with temporary asset and deploy folders. Each test writes files under root,
 * calls the service through call or action, and checks the Reply and the files left in root and
 * deployed. All tests share the started host and both folders, so most work in their own subfolder
 * (tree, save, edit, up and so on) to keep their files apart. A few tests call AntBuilder and
 * UploadHelper directly instead of going through HTTP.
 */
package com.alvator.webide

import java.io.File
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.Base64

import com.alvator.arch.LogMessage
import com.alvator.host.WebIDEHost
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * The status, Content-Type header and body text of one answer; text pairs status and body so one
 * assertion can compare both.
 */
case class Reply(status: Int, contentType: String, body: String) {
  def text: (Int, String) = (status, body)
}

/** The service started once per JVM, as the start does: DomainController.cache keeps each domain's state. */
object TestService {
  /**
   * Fresh temporary folders for each JVM; root and deployed are their demo subfolders, where the
   * tests write sources and check the deployed copies.
   */
  val assets: File = Files.createTempDirectory("webide-assets").toFile
  val deploy: File = Files.createTempDirectory("webide-deploy").toFile
  val root = new File(assets, "demo")
  val deployed = new File(deploy, "demo")

  /**
   * Lazy, so the host starts once, on the first call that needs the port, and build.xml is written
   * into root before that. Port 0 lets the OS pick a free port, which is read back from the
   * returned server, and these settings override the loaded config.
   */
  lazy val port: Int = {
    write("build.xml",
      """<project name="demo">
        |  <target name="compile"/>
        |  <target name="action-hello"><echo>hello from ${src.dir}</echo></target>
        |  <target name="action-fail"><echo>before</echo><fail message="boom"/></target>
        |</project>""".stripMargin)
    val settings = Map("host.port" -> "0", "elixir.webide.assets" -> assets.getPath, "elixir.webide.deploy" -> deploy.getPath)
    WebIDEHost.start(ConfigFactory.parseMap(settings.asJava).withFallback(ConfigFactory.load())).getAddress.getPort
  }

  /**
   * FileUtils.write creates missing parent folders, so a nested path such as "tree/b/x.js" needs
   * no mkdirs; the default folder is root.
   */
  def write(path: String, text: String, folder: File = root): File = {
    val file = new File(folder, path)
    FileUtils.write(file, text, UTF_8)
    file
  }

  def read(file: File): String = FileUtils.readFileToString(file, UTF_8)

  /** Signs in as user, whose password in the stand-in's users is "<user>-pw". */
  def call(method: String, path: String, body: String = null, user: String = "alice", contentType: String = "text/plain"): Reply = {
    val conn = new URL(s"http://localhost:$port/webide$path").openConnection.asInstanceOf[HttpURLConnection]
    conn.setRequestMethod(method)
    conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder.encodeToString(s"$user:$user-pw".getBytes(UTF_8)))
    // Only a non-null body is sent, so a GET sends no Content-Type.
    if (body != null) {
      conn.setDoOutput(true)
      conn.setRequestProperty("Content-Type", contentType)
      conn.getOutputStream.write(body.getBytes(UTF_8))
    }
    // HttpURLConnection throws from getInputStream for status 400 and above, so those bodies are
    // read from the error stream; that stream can be null when there is no body, and the body is
    // then "".
    val in = if (conn.getResponseCode < 400) conn.getInputStream else conn.getErrorStream
    Reply(conn.getResponseCode, conn.getContentType, if (in == null) "" else IOUtils.toString(in, UTF_8))
  }

  /**
   * Posts the JSON command to /action with call's default text/plain Content-Type.
   */
  def action(json: String): Reply = call("POST", "/action", json)
}

class WebIDEServiceTest {
  import TestService._

  @Test def indexIsTheIdePageOrTheLockedPage(): Unit = {
    val page = call("GET", "/index.html")
    assertEquals((200, "text/html"), (page.status, page.contentType))
    // The page must link to the tree and contain "-min"; carol gets the locked page instead.
    assertTrue(page.body, page.body.contains("""<a href="/webide/tree">""") && page.body.contains("-min"))
    assertTrue(call("GET", "/index.html", user = "carol").body.contains("<h1>WebIDE locked</h1>"))
  }

  @Test def ideAssetIsServedWithItsMimeType(): Unit = {
    // The raw asset keeps its ${servletPath} placeholder, while index.html above contains
    // /webide/tree.
    val asset = call("GET", "/ide/_index.html")
    assertEquals((200, "text/html"), (asset.status, asset.contentType))
    assertTrue(asset.body.contains("""<a href="${servletPath}/tree">"""))
  }

  @Test def treeListsTheFilesSortedWithoutHiddenOnes(): Unit = {
    // The backup a.txt~ and the dot file .hidden must be left out of the listing; b/x.js gives a
    // nested folder.
    Seq("tree/c.png", "tree/a.txt", "tree/a.txt~", "tree/.hidden", "tree/b/x.js").foreach(write(_, ""))
    val tree = call("GET", "/tree")
    assertEquals(200, tree.status)
    // Folders come before files, each sorted by name (a.txt before c.png, though c.png was written
    // first), and each file carries the MIME type of its extension.
    assertTrue(tree.body, tree.body.contains("""{"name":"tree","path":"/tree","childFolders":[{"name":"b","path":"/tree/b",""" +
      """"childFolders":[],"childFiles":[{"name":"x.js","path":"/tree/b/x.js","mimeType":"text/javascript"}]}],""" +
      """"childFiles":[{"name":"a.txt","path":"/tree/a.txt","mimeType":"text/plain"},""" +
      """{"name":"c.png","path":"/tree/c.png","mimeType":"image/png"}]}"""))
  }

  @Test def actionsAreTheBuildTargetsNamedAction(): Unit =
    // compile has no action- prefix, so only the two action targets are listed, in their order in
    // build.xml.
    assertEquals((200, """["action-hello","action-fail"]"""), call("GET", "/actions").text)

  @Test def fileIsReadAsPlainTextAndAFolderIsNotFound(): Unit = {
    write("read/style.css", "body {}")
    // A .css file still comes back as text/plain, its body unchanged.
    assertEquals(Reply(200, "text/plain", "body {}"), call("GET", "/file/read/style.css"))
    assertEquals(404, call("GET", "/file/read").status)
  }

  @Test def saveKeepsABackupAndDeploysACopy(): Unit = {
    write("save/page.html", "old")
    // Saving runs a build and answers with its log, here "Build Ok" plus the updated asset's path.
    // The old text moves to page.html~ and the new text is copied into deployed.
    assertEquals((200, "Build Ok\nAsset updated: /save/page.html"), call("PUT", "/file/save/page.html", "new").text)
    assertEquals("old", read(new File(root, "save/page.html~")))
    assertEquals("new", read(new File(deployed, "save/page.html")))
    // Saving a file that does not exist yet creates it.
    assertEquals(200, call("PUT", "/file/save/new.html", "first").status)
    assertEquals("first", read(new File(root, "save/new.html")))
  }

  @Test def fileActionsChangeTheFolder(): Unit = {
    assertEquals(200, action("""{"action":"add-folder","path":"/edit","newName":"sub"}""").status)
    assertEquals(200, action("""{"action":"add-file","path":"/edit/sub","newName":"a.txt"}""").status)
    // Adding a.txt again where it already exists fails with 400.
    assertEquals((400, "Create failed"), action("""{"action":"add-file","path":"/edit/sub","newName":"a.txt"}""").text)
    assertEquals(200, action("""{"action":"save-as","path":"/edit/sub/a.txt","newPath":"/edit/b.txt"}""").status)
    // For rename, newName is a full path from root, not a bare name.
    assertEquals(200, action("""{"action":"rename","path":"/edit/b.txt","newName":"/edit/c.txt"}""").status)
    assertEquals(200, action("""{"action":"delete","path":"/edit/sub"}""").status)
    // Deleting sub removed it together with its a.txt, and b.txt became c.txt, so only c.txt is
    // left.
    assertEquals(List("c.txt"), new File(root, "edit").list.toList)
  }

  @Test def cleanRebuildsTheDeployFolder(): Unit = {
    write("clean/a.txt", "a")
    // The stale file exists only in deployed, so clean must remove it while copying a.txt over.
    write("clean/stale.txt", "stale", deployed)
    assertEquals(200, action("""{"action":"clean"}""").status)
    assertEquals("a", read(new File(deployed, "clean/a.txt")))
    assertFalse(new File(deployed, "clean/stale.txt").exists)
  }

  @Test def actionTargetRunsAndAnUnknownOneIsRefused(): Unit = {
    // ${src.dir} in the echo comes back as "[web]"; a name with the action- prefix that is no
    // target gets 400.
    assertEquals((200, "Build Ok\nhello from [web]"), action("""{"action":"action-hello"}""").text)
    assertEquals((400, "Unknown action"), action("""{"action":"action-nope"}""").text)
  }

  @Test def uploadWritesCountsAndDeploysTheFiles(): Unit = {
    write("up/a.txt", "old")
    val boundary = "webide-boundary"
    // Builds the multipart body by hand: each part opens with --boundary and the body closes with
    // --boundary--. a.txt already exists, so its upload leaves a backup.
    val body = Seq("a.txt" -> "new a", "b.txt" -> "new b").map { case (name, text) =>
      s"--$boundary\r\nContent-Disposition: form-data; name=file; filename=$name\r\n\r\n$text\r\n"
    }.mkString + s"--$boundary--\r\n"
    val upload = call("POST", "/upload/up", body, contentType = s"multipart/form-data; boundary=$boundary")
    assertEquals((200, "Uploaded 2 files"), upload.text)
    assertEquals("old", read(new File(root, "up/a.txt~")))
    assertEquals("new b", read(new File(deployed, "up/b.txt")))
  }

  @Test def accessNeedsTheGroupAndAnUnlockedDomain(): Unit = {
    // bob is signed in but still refused with 403; carol is refused with the locked message, even
    // on a write.
    assertEquals(403, call("GET", "/tree", user = "bob").status)
    assertEquals((403, "WebIDE locked"), call("PUT", "/file/a.txt", "x", user = "carol").text)
  }

  @Test def pathsThatClimbOutOfTheRootAreRefused(): Unit = {
    val outside = write("outside.txt", "secret", assets)
    write("climb.txt", "")
    // ".." in these paths must not reach assets. Reading answers 404, writing 400, and renaming to
    // "/../moved.txt" 400, and outside.txt keeps its text.
    assertEquals(404, call("GET", "/file/../outside.txt").status)
    assertEquals(400, call("PUT", "/file/../outside.txt", "x").status)
    assertEquals((400, "Invalid new path"), action("""{"action":"rename","path":"/climb.txt","newName":"/../moved.txt"}""").text)
    assertEquals("secret", read(outside))
  }

  @Test def theFirstMatchingGlobPicksTheBuildTarget(): Unit = {
    // a.txt matches both *.txt and a*; the first target in file order wins, and ${deploy.dir}
    // resolves to "[deploy]/glob".
    write("glob/build.xml",
      """<project name="glob">
        |  <target name="*.txt"><echo>first to ${deploy.dir}</echo></target>
        |  <target name="a*"><echo>second</echo></target>
        |</project>""".stripMargin)
    write("glob/a.txt", "")
    assertEquals((200, "Build Ok\nfirst to [deploy]/glob"), call("PUT", "/file/glob/a.txt", "x").text)
  }

  @Test def runsOfOneBuildFileTakeTurns(): Unit = {
    import scala.concurrent.ExecutionContext.Implicits.global
    val buildFile = write("turns/build.xml",
      """<project name="turns"><target name="*.txt"><sleep milliseconds="300"/><echo>${src.name}</echo></target></project>""")
    // Loads the build file before the two runs start on the global execution context. Each run
    // sleeps 300 ms and echoes its own ${src.name}, so each must come back with its own name, and
    // each run gets at most 10 seconds.
    AntBuilder.load(buildFile)
    val runs = Seq("a.txt", "b.txt").map(name => Future(AntBuilder.run(buildFile, write(s"turns/$name", ""), deployed)))
    assertEquals(Seq(LogMessage.Info("a.txt"), LogMessage.Info("b.txt")), runs.map(Await.result(_, 10.seconds)))
  }

  @Test def aFailingTargetAnswersBuildErrorWithTheOutputBeforeIt(): Unit =
    // A failed target still answers 200, with "Build Error" and the output echoed before the fail;
    // the fail message itself is not in the body.
    assertEquals((200, "Build Error\nbefore"), action("""{"action":"action-fail"}""").text)

  @Test def safeNameKeepsTheLastNameAndReplacesSpecialCharacters(): Unit = {
    // "\\" is one backslash, so the last name after either separator is "b$c?.txt", with $ and ?
    // replaced by _; a path ending in a separator gives "".
    assertEquals("b_c_.txt", UploadHelper.safeName("a\\x/y\\b$c?.txt"))
    assertEquals("", UploadHelper.safeName("dir/"))
  }
}
