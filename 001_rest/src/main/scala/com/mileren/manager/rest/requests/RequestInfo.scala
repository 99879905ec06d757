package com.mileren.manager.rest.requests

/**
 * What a request knows of the HTTP call that submitted it: the server's base URL.
 */
case class RequestInfo(baseUrl: String)
