/*
 * Test HTTP client for the REST server. Rest sends every call with the JDK HTTP client, adding
 * Basic authentication when a user is given, and wraps answers in Reply for JSON and header
 * access. It also follows the server's request protocol, polling /requests/ID until a request
 * answered with 202 stops running. RestTestSupport starts the server lazily on a free port, so the
 * first test that touches rest starts it and all later tests share it.
 */
package com.mileren.manager.rest

import java.net.URI
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets
import java.util.Base64

import org.eclipse.jetty.server.{Server, ServerConnector}
import org.json4s._
import org.json4s.jackson.JsonMethods

/** A response: status, body and headers. */
case class Reply(status: Int, body: String, response: HttpResponse[String]) {
  def json: JValue = JsonMethods.parse(body)

  def header(name: String): Option[String] = {
    val value = response.headers().firstValue(name)
    // Only the first value of a repeated header is returned.
    if (value.isPresent) Some(value.get) else None
  }
}

/** Calls the REST server over HTTP, as the given user when there is one. */
class Rest(val baseUrl: String, user: Option[(String, String)] = None) {
  private val client = HttpClient.newHttpClient()
  implicit val formats: Formats = DefaultFormats

  private def send(method: String, path: String, body: HttpRequest.BodyPublisher, contentType: String): Reply = {
    // Content-Type is sent even on bodiless GET and DELETE calls.
    val builder = HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method, body).header("Content-Type", contentType)
    user.foreach { case (name, password) =>
      // Basic credentials are name:password encoded in UTF-8, then Base64.
      builder.header("Authorization", "Basic " + Base64.getEncoder.encodeToString(s"$name:$password".getBytes(StandardCharsets.UTF_8)))
    }
    val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    Reply(response.statusCode(), response.body(), response)
  }

  def get(path: String): Reply = send("GET", path, BodyPublishers.noBody(), "text/plain")

  def download(path: String): Array[Byte] =
    // Bypasses send: no Authorization header, no status check, and an error answer still yields
    // its body's bytes.
    client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).build(), HttpResponse.BodyHandlers.ofByteArray()).body()

  def delete(path: String): Reply = send("DELETE", path, BodyPublishers.noBody(), "text/plain")

  def post(path: String, json: String = ""): Reply = send("POST", path, BodyPublishers.ofString(json), "application/json")

  def patch(path: String, json: String): Reply = send("PATCH", path, BodyPublishers.ofString(json), "application/json")

  /** Uploads the bytes as the multipart field "file". */
  def upload(path: String, fileName: String, content: Array[Byte]): Reply = {
    // The boundary must not occur inside the uploaded bytes, or the server would split the part
    // early.
    val boundary = "----rest-test-boundary"
    val head = s"""--$boundary\r\nContent-Disposition: form-data; name="file"; filename="$fileName"\r\nContent-Type: application/octet-stream\r\n\r\n"""
    val body = head.getBytes(StandardCharsets.UTF_8) ++ content ++ s"\r\n--$boundary--\r\n".getBytes(StandardCharsets.UTF_8)
    // Uploads use PUT with a single multipart part.
    send("PUT", path, BodyPublishers.ofByteArray(body), s"multipart/form-data; boundary=$boundary")
  }

  /**
   * Lazy, so the first use queries /hosts and later uses reuse that first host's name;
   * startContainer's settings must begin with a comma to extend the JSON object.
   */
  lazy val host: String = (get("/hosts").json.extract[List[JValue]].head \ "name").extract[String]

  /** Starts a container on the grid's host and waits for it. */
  def startContainer(settings: String = ""): JValue = awaitCompleted(post("/containers", s"""{"host":"$host"$settings}"""))

  /** Waits for the request the reply answered with to end, and answers it. */
  def awaitRequest(reply: Reply): JValue = {
    assert(reply.status == 202, s"expected 202 but got ${reply.status}: ${reply.body}")
    // Waits at most 20 seconds, then answers the request as last read, which may still be running.
    val deadline = System.currentTimeMillis() + 20000
    // The 202 body is the request id.
    var request = get(s"/requests/${reply.body}").json
    while ((request \ "status").extract[String] == "running" && System.currentTimeMillis() < deadline) {
      Thread.sleep(50)
      request = get(s"/requests/${reply.body}").json
    }
    request
  }

  def awaitCompleted(reply: Reply): JValue = {
    val request = awaitRequest(reply)
    // Fails with the request's JSON when it failed or was still running at the deadline.
    assert((request \ "status").extract[String] == "completed", s"request did not complete: $request")
    request
  }
}

object RestTestSupport {

  /**
   * Port 0 lets the server take any free port; url reads back the one chosen.
   */
  def start(): Server = RestServer.start(0)

  /**
   * Reads the port of the first connector, which must be a ServerConnector.
   */
  def url(server: Server): String = s"http://localhost:${server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort}"

  /** The server without security that most tests share; it starts with the first test. */
  lazy val server: Server = start()

  /**
   * Lazy on top of the lazy server, so the first use of rest starts the server once per JVM.
   */
  lazy val rest = new Rest(url(server))
}
