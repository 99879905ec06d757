/*
 * Provides the shared base for the REST servlets, mixing together Scalatra routing, file uploads,
 * JSON output through json4s, basic authentication and request tracking. Before each action it
 * checks authentication, sets a JSON content type and allows any CORS origin. After the action,
 * error statuses are switched to plain text. getOrHalt turns a service-layer Try into its value,
 * or into a halt whose status depends on the exception type.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.requests.RequestsSupport
import com.mileren.manager.rest.security.XAPBasicAuthenticationSupport
import com.mileren.manager.rest.service.{CouldNotPerformOperationException, UnableToSubmitRequestException, _}
import org.json4s.{DefaultFormats, Formats}
import org.scalatra.{ScalatraServlet, _}
import org.scalatra.json.JacksonJsonSupport
import org.scalatra.servlet.FileUploadSupport

import scala.util.{Failure, Success, Try}

trait ServletSupport extends HttpServlet with ScalatraServlet with FileUploadSupport with JacksonJsonSupport with XAPBasicAuthenticationSupport with RequestsSupport {

  /**
   * JacksonJsonSupport uses these formats to serialise the values that actions return.
   */
  protected implicit lazy val jsonFormats: Formats = DefaultFormats

  before() {
    assertAuthenticated()(request, response)
    contentType = formats("json")
    response.headers += ("Access-Control-Allow-Origin" -> "*") // Allow access from any origin
  }

  after() {
    // Error responses are sent as plain text
    if (response.getStatus >= 400) {
      contentType = formats("txt")
    }
  }

  /**
   * Cases are tried in order, so the specific exceptions must stay above the catch-all, which
   * gives 500. For example, Failure(IdNotFoundException) becomes 404 with its message,
   * UnableToSubmitRequestException becomes 503, and an unlisted exception becomes 500.
   */
  def getOrHalt[T](tryTo: Try[T]): T = {
    tryTo match {
      case Success(s) => s
      case Failure(e: IdNotFoundException) => halt(404, e.getMessage)
      case Failure(e: UnableToChangePuInstancesNumberException) => halt(403, e.getMessage)
      case Failure(e: VirtualMachineDetailsNotAvailableException) => halt(403, e.getMessage)
      case Failure(e: TransportStatisticsNotAvailableException) => halt(403, e.getMessage)
      case Failure(e: VirtualMachineStatisticsNotAvailableException) => halt(403, e.getMessage)
      case Failure(e: UnableToSubmitRequestException) => halt(503, e.getMessage)
      case Failure(e: CouldNotPerformOperationException) => halt(403, e.getMessage)
      case Failure(e) => halt(500, e.getMessage)
    }
  }

}
