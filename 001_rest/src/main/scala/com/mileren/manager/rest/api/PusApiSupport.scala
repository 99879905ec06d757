/*
 * Maps the processing-unit REST routes onto abstract handler methods that a concrete servlet must
 * implement. Each route first sets its success status, then reads path, query or form parameters,
 * the JSON body or an uploaded file. It stops with a 400 through halt when a required value is
 * missing or cannot be converted, and otherwise returns the handler's result as the response body.
 * Routes that change state reply 202 as plain text, reads reply 200, the resource upload 201 and
 * the resource delete 204. Handlers receive only arguments that have already been checked, never
 * the raw request.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.model.ProcessingUnit
import com.mileren.manager.rest.model.ProcessingUnitInstance
import com.mileren.manager.rest.model.ProcessingUnitRequest
import javax.servlet.http.HttpServlet
import org.scalatra.servlet.FileItem

abstract class PusApiSupport extends HttpServlet with ServletSupport  {

  /**
   * Each abstract method backs one route below; a subclass implements it and the route returns its
   * result as the response body.
   */
  def pusGet() : List[ProcessingUnit]
  def pusIdDelete(id: String,keepFile: Option[Boolean]) : String
  def pusIdGet(id: String) : ProcessingUnit
  def pusIdInstancesGet(id: String) : List[ProcessingUnitInstance]
  def pusIdInstancesInstanceIdDelete(id: String,instanceId: String) : String
  def pusIdInstancesInstanceIdGet(id: String,instanceId: String) : ProcessingUnitInstance
  def pusIdInstancesInstanceIdRelocatePost(id: String,instanceId: String,containerId: Option[String]) : String
  def pusIdInstancesPost(id: String) : String
  def pusIdQuiescePost(id: String,description: Option[String]) : String
  def pusIdUnquiescePost(id: String) : String
  def pusPost(pu: ProcessingUnitRequest) : String
  def pusResourcesGet() : List[String]
  def pusResourcesIdDelete(id:String) : Any
  def pusResourcesPut(file: FileItem) : String

  // List processing units
  get("/") {
    // The status is set up front; a halt later in a route replaces it with its own code.
    status = 200
    pusGet()
  }

  // Delete a processing unit
  delete("/:id") {
    status = 202
    contentType = "text/plain"
    // halt ends the request by throwing, so a missing id makes getOrElse throw straight into this
    // catch, which halts again; the contains check then still gives the "is required" message, and
    // any other failure gets the conversion message.
    val id = try {
        params(request).get("id").map(_.toString()).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    val keepFile = try {
        // Optional, so an absent keepFile gives None; toBoolean accepts only "true" or "false" in
        // any letter case, so keepFile=yes throws and ends in a 400.
        params(request).get("keepFile").map(_.toBoolean)
      } catch {
        case e: Throwable => halt(400, "could not convert value of parameter [keepFile] to type [Boolean]")
      }
    pusIdDelete(id, keepFile)
  }

  // Get a processing unit
  get("/:id") {
    status = 200
    val id = try {
        params(request).get("id").map(_.toString()).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    pusIdGet(id)
  }

  // List the instances of a processing unit
  get("/:id/instances") {
    status = 200
    val id = try {
        params(request).get("id").map(_.toString()).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    pusIdInstancesGet(id)
  }

  // Delete a processing unit instance
  delete("/:id/instances/:instanceId") {
    status = 202
    contentType = "text/plain"
    val id = try {
        params(request).get("id").map(_.toString()).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    // instanceId is checked after id, so a request lacking both reports only the id problem.
    val instanceId = try {
        params(request).get("instanceId").map(_.toString()).getOrElse(halt(400, "parameter [instanceId] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("instanceId")) "could not convert parameter [instanceId] to type [String]" else "parameter [instanceId] is required")
      }
    pusIdInstancesInstanceIdDelete(id, instanceId)
  }

  // Get a processing unit instance
  get("/:id/instances/:instanceId") {
    status = 200
    val id = try {
        params(request).get("id").map(_.toString()).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    val instanceId = try {
        params(request).get("instanceId").map(_.toString()).getOrElse(halt(400, "parameter [instanceId] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("instanceId")) "could not convert parameter [instanceId] to type [String]" else "parameter [instanceId] is required")
      }
    pusIdInstancesInstanceIdGet(id, instanceId)
  }

  // Relocate a processing unit instance, optionally to a given container
  post("/:id/instances/:instanceId/relocate") {
    status = 202
    contentType = "text/plain"
    val id = try {
        params(request).get("id").map(_.toString()).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    val instanceId = try {
        params(request).get("instanceId").map(_.toString()).getOrElse(halt(400, "parameter [instanceId] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("instanceId")) "could not convert parameter [instanceId] to type [String]" else "parameter [instanceId] is required")
      }
    // Optional target container; when the parameter is absent, None is passed to the handler as
    // is.
    val containerId = try {
        params(request).get("containerId").map(_.toString())
      } catch {
        case e: Throwable => halt(400, "could not convert value of parameter [containerId] to type [String]")
      }
    pusIdInstancesInstanceIdRelocatePost(id, instanceId, containerId)
  }

  // Add processing unit instance
  post("/:id/instances") {
    status = 202
    contentType = "text/plain"
    val id = try {
        params(request).get("id").map(_.toString()).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    pusIdInstancesPost(id)
  }

  // Quiesce a processing unit, with an optional description
  post("/:id/quiesce") {
    status = 202
    contentType = "text/plain"
    val id = try {
        params(request).get("id").map(_.toString()).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    // Optional free text; absent gives None rather than an empty string.
    val description = try {
        params(request).get("description").map(_.toString())
      } catch {
        case e: Throwable => halt(400, "could not convert value of parameter [description] to type [String]")
      }
    pusIdQuiescePost(id, description)
  }

  // Unquiesce a processing unit
  post("/:id/unquiesce") {
    status = 202
    contentType = "text/plain"
    val id = try {
        params(request).get("id").map(_.toString()).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    pusIdUnquiescePost(id)
  }

  // Deploy a new processing unit described by the JSON body
  post("/") {
    status = 202
    contentType = "text/plain"
    val pu = try {
        // The parsed JSON body is mapped onto ProcessingUnitRequest; a body that cannot be mapped
        // throws, and that exception's own message becomes the 400 text.
        parsedBody(request).extract[ProcessingUnitRequest]
      } catch {
        case e: Throwable => halt(400, e.getMessage())
      }
       pusPost(pu)
  }

  // List the uploaded resources
  get("/resources") {
    // Scalatra tries routes from the last one defined back to the first, so this route is matched
    // before get("/:id") and "/resources" is not taken as a processing-unit id.
    status = 200
    pusResourcesGet()
  }

  // Delete an uploaded resource
  delete("/resources/:id") {
    // 204 signals success with no content, unlike the 202 used by the other deletes.
    status = 204
    contentType = "text/plain"
    // Same id check as the processing-unit routes; here id names an uploaded resource, not a
    // processing unit.
    val id = try {
        params(request).get("id").map(_.toString()).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case e: Throwable => halt(400, if (params(request).contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    pusResourcesIdDelete(id)
  }

  // Upload a new resource from the "file" multipart field
  put("/resources"){
    status = 201
    contentType = "text/plain"
    // Takes the multipart part named "file"; without it the request ends with a 400 before the
    // handler runs, and no try is needed because nothing is converted.
    val file = fileParams.get("file").getOrElse(halt(400, "parameter [file] is required"))
    // The handler gets the whole FileItem, so reading and storing its content is left to the
    // implementation.
    pusResourcesPut(file)
  }

}
