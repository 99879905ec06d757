/*
 * Lists, fetches and deletes tracked requests held by the implicit RequestService, and answers 404
 * when an id is unknown.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.model.Request
import com.mileren.manager.rest.requests.RequestStatus
import com.mileren.manager.rest.service.RequestService

class RequestsApi(implicit val requestService: RequestService) extends RequestsApiSupport {

  def requestsGet(status: Option[List[String]]): List[Request] = {
    // With no status parameter, only running requests are listed. If "all" appears anywhere in the
    // list, every request is returned and any other values are ignored: for example,
    // status=all,failed returns everything.
    val filter = status.getOrElse(List(RequestStatus.Running))
    if (filter.contains("all")) {
      requestService.getAllRequests
    } else {
      requestService.getAllRequests.filter(r => filter.contains(r.status))
    }
  }

  def requestsIdGet(id: String): Request = {
    requestService.getRequestById(id).getOrElse(halt(404, s"Request with id [$id] does not exist"))
  }

  override def requestsIdDelete(id: String): Any = {
    // delete reports with a Boolean whether the id existed. False becomes a 404, and true returns
    // Unit.
    if (!requestService.delete(id)) {
      halt(404, s"Request with id [$id] does not exist")
    }
  }

}
