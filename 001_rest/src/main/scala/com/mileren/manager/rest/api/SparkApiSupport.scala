/*
 * Exposes Spark application and resource operations over HTTP: each route reads its input from the
 * path, the JSON body or a multipart upload, sets the response status, and delegates to an
 * abstract handler that a concrete subclass supplies. The handler's return value becomes the
 * response body. Routes set the success status first, so a later halt(400) replaces it when input
 * is bad.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.model.{SparkApplication, SparkApplicationRequest}
import org.json4s._
import org.scalatra.servlet.FileItem

abstract class SparkApiSupport extends HttpServlet with ServletSupport {

  /**
   * These handlers are called only from the routes below, after their input has been extracted.
   */
  def sparkApplicationsIdDelete(id: String): String

  def sparkApplicationsIdGet(id: String): SparkApplication

  def sparkApplicationsPost(submitRequest: SparkApplicationRequest): String

  def sparkApplicationsResourcesGet(): List[String]

  def sparkApplicationsResourcesIdDelete(id: String): Any

  def sparkApplicationsResourcesPut(file: FileItem): String


  delete("/applications/:id") {
    status = 202
    contentType = "text/plain"
    // The catch also receives the exception thrown by halt inside getOrElse; with no id,
    // params.contains("id") is false, so the client still gets "parameter [id] is required".
    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch {
      case e: Throwable =>
        halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
    }
    sparkApplicationsIdDelete(id)
  }

  get("/applications/:id") {
    status = 200

    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch {
      case e: Throwable =>
        halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
    }
    sparkApplicationsIdGet(id)
  }

  post("/applications") {
    status = 202
    contentType = "text/plain"
    // a body that cannot be read as a request is answered with 400 and the parse error
    val submitRequest = try {
      parsedBody.extract[SparkApplicationRequest]
    } catch {
      case e: Throwable => halt(400, e.getMessage)
    }
    sparkApplicationsPost(submitRequest)
  }

  get("/applications/resources") {
    status = 200

    sparkApplicationsResourcesGet()
  }

  delete("/applications/resources/:id") {
    status = 204
    contentType = "text/plain"
    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch {
      case e: Throwable =>
        halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
    }
    sparkApplicationsResourcesIdDelete(id)
  }

  put("/applications/resources") {
    status = 201
    contentType = "text/plain"
    // The upload must arrive as a multipart part named "file".
    val file = fileParams("file")
    sparkApplicationsResourcesPut(file)
  }

}
