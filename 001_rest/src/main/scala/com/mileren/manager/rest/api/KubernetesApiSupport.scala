/*
 * Handles PATCH on a named stateful set: checks the name parameter, extracts the JSON body as a
 * list of patch entries, and returns the abstract handler's string as a plain-text 202 response.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.model._
import org.json4s._

abstract class KubernetesApiSupport extends HttpServlet with ServletSupport {

  patch("/statefulsets/:name") {
    status = 202
    contentType = "text/plain"
    val name = try {
      params.get("name").map(_.toString).getOrElse(halt(400, "parameter [name] is required"))
    } catch {
      // The halt thrown by getOrElse is caught here too, so a missing name still ends as the
      // required message.
      case e: Throwable => halt(400, if (params.contains("name")) "could not convert parameter [name] to type [String]" else "parameter [name] is required")
    }
    val patchRequest = {
      try {
        parsedBody.extract[List[PatchJsonRequest]]
      } catch {
        // Any malformed or mismatched body becomes a 400 carrying the extraction error's message.
        case e: Throwable => halt(400, e.getMessage)
      }
    }
    kubernetesStatefulsetsNamePatch(name, patchRequest)
  }

  def kubernetesStatefulsetsNamePatch(name: String, patchRequest: List[PatchJsonRequest]): String

}
