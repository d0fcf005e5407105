/*
 * An Akka actor that serves a web IDE for each domain over HTTP. Only admins and members of the
 * "webide" group get past dispatch. It serves the IDE page (or a locked variant), the file tree,
 * the action list and file contents from the domain's assets folder, and accepts file writes,
 * uploads and JSON actions. Each handler resolves its domain's WebIDEConfig through the memoized
 * webIDEConfig. Write handlers first consult the memoized lock flag, then refuse any target whose
 * normalized absolute path falls outside the domain root. Writes keep the previous file as a "~"
 * backup and report AssetManager's build message as Build Ok or Build Error text.
 */
package com.alvator.webide

import java.io.{ByteArrayInputStream, File, InputStream}
import java.nio.file.{Files, StandardCopyOption}

import akka.actor.Actor

import scala.concurrent.Future
import scalacache.ScalaCache
import org.json4s.{DefaultFormats, JString}
import com.alvator.api.{ServiceAPI, ServiceSettings, ShutdownHandler}
import com.alvator.api.VivaceAPI.{GetData, GetDataResponse}
import com.alvator.arch._
import com.alvator.arch.security.Authentication
import com.alvator.ask._
import com.alvator.http.server._
import com.alvator.json.JsonFormatter
import com.alvator.v2.webapp.WebTree
import com.alvator.v2.webapp.domain.DomainController
import scalacache.memoization._

import scala.concurrent.ExecutionContextExecutor

/**
 * Per-domain locations: root holds the editable files and deploy receives build output; the
 * absolute strings are masked out of build messages.
 */
trait WebIDEConfig {
  def domain: Domain
  def root: File
  def rootAbsolute: String
  def deploy: File
  def deployAbsolute: String
}

class WebIDEService extends Actor with AsyncService with AsyncStepMethodHandler with ShutdownHandler with LoggingHelper2 {

  implicit val exeCxt: ExecutionContextExecutor = context.dispatcher
  implicit val formats: DefaultFormats.type = DefaultFormats
  /**
   * The memoize calls below store their results in this cache, which is shared with
   * DomainController.
   */
  implicit val webcache: ScalaCache = DomainController.cache

  /*
   * Configuration.
   */
  val config = context.system.settings.config getConfig "elixir.webide"
  /**
   * When true, the "minified" template value is empty instead of "-min", so the IDE pages use
   * unminified resources.
   */
  val isDebug = config getBoolean "elx-debug"

  lazy val staticRoute: ServiceAPI.IStaticRoute = ServiceSettings.getStaticRoute

  /*
   * Memoized lock state of the domain; a missing lock node counts as locked.
   */
  def isLocked(domain: Domain): Boolean = memoize {
    import com.alvator.api.VivaceSettings._

    // Blocks the calling thread in waitFor until the Vivace client replies with the lock node.
    val nd = waitFor[GetDataResponse](ReplyActorRef(getVivaceClient(domain)) ? GetData(Path("/module/web/ide/lock")))
    nd.optData match {
      // A present node counts as locked only if its trimmed text is exactly "true": "true\n"
      // locks, while "TRUE" or "false" unlock.
      case Some(data) => data.data.utf8String.trim == "true"
      case None => true
    }
  }

 /*
   * WebIDEConfig Lookup.
   */
  private val _root = new File(config getString "assets")
  // The assets and deploy base folders are created when the actor is constructed, and the mkdirs
  // result is ignored.
  _root.mkdirs()

  private val _deploy = new File(config getString "deploy")
  _deploy.mkdirs()

  /**
   * Memoized per domain; root and deploy are the base folders plus the domain name, e.g. assets
   * "/srv/ide" and domain "shop" give "/srv/ide/shop".
   */
  def webIDEConfig(d: Domain): WebIDEConfig = memoize {
    new WebIDEConfig {
      val domain = d

      val root = new File(_root, domain.name)
      val rootAbsolute = root.getAbsolutePath

      val deploy = new File(_deploy, domain.name)
      val deployAbsolute = deploy.getAbsolutePath
    }
  }

  /*
   * AsyncStepMethodHandler implementation -- only admins and members of the webide group may use the service.
   */
  override protected def dispatch(request: Request): Future[Response] = {
    // Checked before routing, so no handler runs for other users; they get 403 at once.
    val creds = Authentication.credentials

    if (creds.isAdmin || (creds.groups contains "webide")) {
      super.dispatch(request)
    } else {
      Future(ErrorResponse(403))
    }
  }

  /**
   * Masks server paths, e.g. "/srv/ide/shop/a.js: error" becomes "[web]/a.js: error".
   */
  private def buildOk(wconfig: WebIDEConfig, txt: String): Response = {
    val msg =
      txt.replace(wconfig.rootAbsolute, "[web]")
        .replace(wconfig.deployAbsolute, "[deploy]")

    TextResponse("Build Ok\n" + msg)
  }

  private def buildError(wconfig: WebIDEConfig, txt: String): Response = {
    val msg =
      txt.replace(wconfig.rootAbsolute, "[web]")
        .replace(wconfig.deployAbsolute, "[deploy]")

    TextResponse("Build Error\n" + msg)
  }

  /**
   * Iterates the current request's multipart items, skipping form fields and names that are empty
   * after safeName, and writes each file to root/path/name.
   */
  private def doUpload(path: Path): Future[Response] = {
    import org.apache.commons.fileupload.FileUploadException

    val wconfig = webIDEConfig(Authentication.domain)

    try {
      val upload = new UploadHelper

      // Counts only files actually written; skipped and denied items are not included.
      var uploadedCount = 0
      val it = upload.getItemIterator(request)

      while (it.hasNext) {
        val item = it.next
        log.info("upload item " + item.getName)

        if (!item.isFormField) {
          val name = UploadHelper.safeName(item.getName.trim)
          log.info("Upload file " + name)

          if (name.length > 0) {
            val childPath = path / name

            // ARM closes the item's stream when the block ends, including on failure.
            ARM.run { arm =>
              val is = arm.manage[InputStream](item.openStream)

              val file = new File(wconfig.root, childPath.toString)

              // normalize collapses "..", so a name resolving to "a/../../x" lands outside root;
              // it is logged and skipped rather than failing the whole upload.
              if (file.getAbsoluteFile.toPath.normalize.startsWith(wconfig.root.getAbsoluteFile.toPath.normalize)) {
                log.info(s"Uploaded to ${file.getAbsolutePath}")
                if (file.exists()) {
                  val bak = new File(file.getAbsolutePath + "~")
                  // The old file becomes name + "~", replacing any earlier backup, because
                  // Files.copy without options throws if the target exists.
                  Files.move(file.toPath, bak.toPath, StandardCopyOption.REPLACE_EXISTING)
                }

                Files.copy(is, file.toPath)
                uploadedCount = uploadedCount + 1
                AssetManager.updateAssets(wconfig, file)

              } else {
                log.error(s"Attempt to write to ${file.getAbsolutePath} denied")
              }
            }
          }
        }
      }

      Future(TextResponse(s"Uploaded $uploadedCount files"))
    } catch {
      // Only FileUploadException becomes a 400; other exceptions propagate out of doUpload.
      case _: FileUploadException => Future(ErrorResponse(400, "Upload Error"))
    }
  }

  /**
   * Looks up the extension in the domain's MimeInfo; a path with no extension or an unknown one
   * gets DefaultMimeType.
   */
  def getContentType(domain: Domain, path: Path): MimeType = {
    path.extension.flatMap(
      ext => MimeInfo.getInstance(domain).mimeType(ext)
    ).getOrElse(MimeInfo.DefaultMimeType)
  }

  def index(creds: Credentials): Future[Response] = {
    import com.alvator.api.VivaceSettings.DefaultTimeout
    import com.alvator.api.ServiceAPI.{BlankRequest, StaticRequest}

    // Template values sent with the static request; resources and servletPath are built from the
    // current request's webapp path.
    val wpLookup = Map(
      "minified" -> (if (isDebug) "" else "-min"),
      "resources" -> (request.webapp / "webide").toString,
      "servletPath" -> (request.webapp / request.servlet).toString
    )
    val router = ServiceSettings.getDomainRouter
    val req = BlankRequest.copy(Path("/webide/_index.html"))

    // The domain router renders _index.html with these values, and its reply becomes this
    // response.
    ReplyActorRef(router) ? StaticRequest(creds, req, wpLookup)
  }

  /**
   * Same as index, but renders the locked template shown while the lock node is set.
   */
  def lockedIndex(creds: Credentials): Future[Response] = {
    import com.alvator.api.VivaceSettings.DefaultTimeout
    import com.alvator.api.ServiceAPI.{BlankRequest, StaticRequest}

    val wpLookup = Map(
      "minified" -> (if (isDebug) "" else "-min"),
      "resources" -> (request.webapp / "webide").toString,
      "servletPath" -> (request.webapp / request.servlet).toString
    )
    val router = ServiceSettings.getDomainRouter
    val req = BlankRequest.copy(Path("/webide/_locked-index.html"))

    ReplyActorRef(router) ? StaticRequest(creds, req, wpLookup)
  }

  private def escape(s: String): String = s.replace("</", "<\\/")

  get("/index.html") {
    // The lock state comes from the memoized isLocked, so it reflects the lock node as of when
    // that value was cached.
    if (isLocked(Authentication.domain))
      lockedIndex(Authentication.credentials)
    else
      index(Authentication.credentials)
  }

  get("/ide/*") {
    val wconfig = webIDEConfig(Authentication.domain)
    // Creates the domain root on first visit, although this handler reads only from WebTree.
    wconfig.root.mkdirs()

    // E.g. "/ide/js/app.js" has splat "js/app.js" and is looked up as "/webide/js/app.js".
    val path = "/webide/" + params(":splat")

    Future {
      WebTree.optData(path) match {
        case Some(data) =>
          ByteArrayResponse(getContentType(wconfig.domain, Path(path)).value, data)

        case None => NotFoundResponse()
      }
    }
  }

  get("/tree") {
    val wconfig = webIDEConfig(Authentication.domain)

    // Serialises the tree built from the domain root to JSON.
    Future(JSONResponse(JsonFormatter.build(TreeBuilder.run(wconfig.root))))
  }

  get("/actions") {
    val wconfig = webIDEConfig(Authentication.domain)

    Future(JSONResponse(JsonFormatter.build(ActionBuilder.run(wconfig.root))))
  }

  get("/file/*") {
    val wconfig = webIDEConfig(Authentication.domain)
    val file = new File(wconfig.root, params(":splat"))

    // Only regular files inside root are served; directories, missing files and escaping paths all
    // give 404.
    if (file.getAbsoluteFile.toPath.normalize.startsWith(wconfig.root.getAbsoluteFile.toPath.normalize) && file.exists() && file.isFile) {
      Future {
        val actualMimeType = getContentType(wconfig.domain, Path(file.getAbsolutePath)).value

        // if it's a text type, then override to text/plain
        val mimeType = if (actualMimeType.startsWith("text/")) "text/plain" else actualMimeType

        ByteArrayResponse(mimeType, file.data)
      }
    } else {
      Future(NotFoundResponse())
    }
  }

  put("/file/*") {
    // Every write route answers 403 with "WebIDE locked" while the domain is locked.
    if (isLocked(Authentication.domain))
      Future(ErrorResponse(403, Some("WebIDE locked")))
    else {
      val wconfig = webIDEConfig(Authentication.domain)
      val file = new File(wconfig.root, params(":splat"))

      // A target outside root is logged and answered with 400, and nothing is written.
      if (file.getAbsoluteFile.toPath.normalize.startsWith(wconfig.root.getAbsoluteFile.toPath.normalize)) {
        val bak = new File(file.getAbsolutePath + "~")
        // Moves the current file, if any, to its "~" backup, because the copy below fails if the
        // target still exists.
        if (file.exists()) Files.move(file.toPath, bak.toPath, StandardCopyOption.REPLACE_EXISTING)

        // The whole request body becomes the file; a missing parent directory makes Files.copy
        // throw.
        Files.copy(new ByteArrayInputStream(request.bodyBytes), file.toPath)

        // Info maps to Build Ok, Error maps to Build Error, and any other message gives a plain
        // OK.
        AssetManager.updateAssets(wconfig, file) match {
          case LogMessage.Info(msg) => Future(buildOk(wconfig, msg))
          case LogMessage.Error(msg) => Future(buildError(wconfig, msg))
          case _ => Future(OkResponse())
        }
      } else {
        log.error(s"attempt to write outside root: ${file.getAbsolutePath}")
        Future(ErrorResponse(400))
      }
    }
  }

  post("/action") {
    import org.json4s.jvalue2monadic
    import org.json4s.native.JsonParser

    if (isLocked(Authentication.domain))
      Future(ErrorResponse(403, Some("WebIDE locked")))
    else {
      val wconfig = webIDEConfig(Authentication.domain)
      val txt = request.bodyText

      try {
        log.info(txt)
        // A parse failure or a field that is not a JString (ClassCastException) falls into the
        // catch below, which logs the body and returns 400.
        val obj = JsonParser.parse(txt)

        (obj \ "action").asInstanceOf[JString].s match {
          case "add-file" =>
            val path = (obj \ "path").asInstanceOf[JString].s
            val newName = (obj \ "newName").asInstanceOf[JString].s

            Future(Actions.addFile(wconfig, Path(path), newName))

          case "add-folder" =>
            val path = (obj \ "path").asInstanceOf[JString].s
            val newName = (obj \ "newName").asInstanceOf[JString].s

            Future(Actions.addFolder(wconfig, Path(path), newName))

          case "rename" =>
            val path = (obj \ "path").asInstanceOf[JString].s
            // rename takes its target from "newName", while save-as reads "newPath".
            val newPath = (obj \ "newName").asInstanceOf[JString].s

            Future(Actions.rename(wconfig, Path(path), Path(newPath)))

          case "save-as" =>
            val path = (obj \ "path").asInstanceOf[JString].s
            val newPath = (obj \ "newPath").asInstanceOf[JString].s

            Future(Actions.saveAs(wconfig, Path(path), Path(newPath)))

          case "delete" =>
            val path = (obj \ "path").asInstanceOf[JString].s

            Future(Actions.delete(wconfig, Path(path)))

          case "clean" =>
            Future(Actions.clean(wconfig))

          // Names carrying ActionBuilder's prefix are build actions, matched against targets in
          // the root's build.xml, which is loaded anew on each request.
          case action if action startsWith ActionBuilder.ActionPrefix =>
            val antBuilder = AntBuilder.load(new File(wconfig.root, "build.xml"))

            Option(antBuilder.project.getTargets.get(action)) match {
              case Some(target) =>
                // Runs the target with the domain root as source and the deploy folder as output;
                // its message maps as in PUT /file.
                AntBuilder.runTarget(antBuilder, target, wconfig.rootAbsolute, "", wconfig.deployAbsolute) match {
                  case LogMessage.Info(msg) => Future(buildOk(wconfig, msg))
                  case LogMessage.Error(msg) => Future(buildError(wconfig, msg))
                  case _ => Future(OkResponse())
                }

              case None =>
                log.error(s"Action missing from build.xml: $action")
                Future(ErrorResponse(400, "Unknown action"))
            }

          // Any other action name is logged and rejected with 400.
          case action =>
            log.error(s"Unknown action: $action")
            Future(ErrorResponse(400, "Unknown action"))
        }
      } catch {
        case ex: Exception =>
          log.error(s"Exception in POST Action: $txt", ex)
          Future(ErrorResponse(400))
      }
    }
  }

  post("/upload") {
    if (isLocked(Authentication.domain))
      Future(ErrorResponse(403, Some("WebIDE locked")))
    else
      // An empty Path uploads straight into the domain root.
      doUpload(new Path(Nil))
  }

  post("/upload/*") {
    if (isLocked(Authentication.domain))
      Future(ErrorResponse(403, Some("WebIDE locked")))
    else
      // The splat is a subfolder, e.g. "/upload/img" stores each file at root/img/name.
      doUpload(Path(params(":splat")))
  }
}
