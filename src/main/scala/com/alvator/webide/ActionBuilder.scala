/*
 * Lists the build actions defined in the build.xml file of a project folder, as the names of its
 * top-level target elements that begin with ActionPrefix. The file is parsed with a SAX parser
 * that has external entity and external DTD loading turned off. A missing build.xml yields an
 * empty array, and so does any parse failure, which is also logged.
 */
package com.alvator.webide

import java.io.File
import javax.xml.parsers.SAXParserFactory
import scala.xml._
import com.alvator.arch.{LoggingHelper2, node2Rich}

object ActionBuilder extends LoggingHelper2 {
    val ActionPrefix = "action-"

    def run(root: File): Array[String] =
    {
        val buildFile = new File(root, "build.xml")
        if (buildFile.exists && buildFile.isFile)
            try {
                // external entities and DTDs are not resolved
                val factory = SAXParserFactory.newInstance()
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                val buildXml = XML.withSAXParser(factory.newSAXParser()).loadFile(buildFile)
                // Only direct child target elements of the root are selected; each is mapped to a
                // string by the node2Rich ^ operator with "@name".
                val names = (buildXml \ "target").toArray.map(_ ^ "@name")
                names.filter(_.startsWith(ActionPrefix))
            }
            catch {
                case e: Exception =>
                    log.error(s"Error loading build.xml actions: $e", e)
                    Array()
            }
        else Array()
    }
}
