/*
 * Keeps Spark application jars through the resource manager and drives the Spark master's REST
 * submission API with JSON over the JDK HTTP client. Submitting or killing an application first
 * calls the master, then hands the remaining work to the request manager as a tracked request and
 * returns that request's id. getApplication reads the driver state that those requests poll. Every
 * call to the master passes through master, which fails when the property is unset, then call,
 * which sends a GET or POST, then succeeded, which turns any reply without success=true into a
 * failure.
 */
package com.mileren.manager.rest.service

import java.io.{IOException, InputStream}
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import com.mileren.manager.rest.model.{SparkApplication, SparkApplicationRequest}
import com.mileren.manager.rest.requests.{RequestInfo, RequestManager}
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.manager.rest.service.requests.{KillSparkApplicationRequest, SparkApplicationSubmitRequest}
import org.json4s.JsonDSL._
import org.json4s._
import org.json4s.jackson.JsonMethods._

import scala.util.{Failure, Success, Try}

/**
 * Spark application jars, and the applications run from them on the Spark master whose REST
 * submission URL the setting com.gs.spark.master-rest-url gives. The master fetches a jar from
 * this server's /spark-applications/NAME.
 */
class SparkService(resourceManager: ResourceManager, requestManager: RequestManager) {

  /**
   * json4s extract and extractOrElse need these default formats in implicit scope.
   */
  private implicit val formats: Formats = DefaultFormats
  /**
   * Created once and reused for every call to the master.
   */
  private val client = HttpClient.newHttpClient()

  def getResources: List[String] = resourceManager.getSparkApplicationsResourcesNames.toList

  def addResource(fileName: String, inputStream: InputStream)(implicit requestInfo: RequestInfo): Try[String] =
    // The resource manager answers the stored resource's path, which is made absolute with the
    // caller's base URL.
    resourceManager.addSparkApplicationResource(fileName, inputStream).map(requestInfo.baseUrl + _)

  def deleteResource(name: String): Try[Unit] = resourceManager.removeSparkApplicationResource(name)

  /**
   * Read on every use, so setting or clearing the property takes effect on the next call.
   */
  private def master: Try[String] = sys.props.get("com.gs.spark.master-rest-url").map(Success(_))
    .getOrElse(Failure(CouldNotPerformOperationException("No Spark master is set: com.gs.spark.master-rest-url")))

  /** Calls the master; a master that cannot be reached makes the call unavailable. */
  private def call(path: String, body: Option[JValue]): Try[JValue] = master.flatMap { url =>
    // The path is appended to the configured URL as is, and the JSON content type is set even when
    // the call is a GET.
    val request = HttpRequest.newBuilder(URI.create(url + path)).header("Content-Type", "application/json")
    // A body makes the call a POST of the compact JSON; None makes it a GET.
    val method = body.map(json => request.POST(HttpRequest.BodyPublishers.ofString(compact(render(json)))))
      .getOrElse(request.GET())
    // Only IOException becomes UnableToSubmitRequestException; a reply that is not JSON stays the
    // parser's failure. The HTTP status is not checked, so an error reply is judged only by its
    // JSON in succeeded.
    Try(parse(client.send(method.build(), HttpResponse.BodyHandlers.ofString()).body())).recoverWith {
      case e: IOException => Failure(new UnableToSubmitRequestException(s"Spark master $url cannot be reached: $e"))
    }
  }

  private def succeeded(response: JValue): Try[JValue] =
    // A missing or non-boolean success field counts as false. The master's message, or a default
    // text when it has none, becomes an IdNotFoundException.
    if ((response \ "success").extractOrElse[Boolean](false)) Success(response)
    else Failure(new IdNotFoundException((response \ "message").extractOrElse[String]("The Spark master refused the call")))

  def submitApplication(application: SparkApplicationRequest)(implicit requestInfo: RequestInfo): Try[String] =
    // The jar must be stored here, because the master downloads it from this server by its file
    // name.
    resourceManager.getSparkApplicationResource(application.appResource) match {
      case None => Failure(new IdNotFoundException(s"Did not find Spark application resource [${application.appResource}]"))
      case Some(jar) =>
        val jarUrl = s"${requestInfo.baseUrl}/spark-applications/${jar.getName}"
        val properties = application.sparkProperties.getOrElse(Map()) ++ Map(
          "spark.master" -> master.map(url => "spark://" + URI.create(url).getAuthority).getOrElse(""),
          "spark.app.name" -> application.mainClass, "spark.jars" -> jarUrl, "spark.submit.deployMode" -> "cluster")
        val create = ("action" -> "CreateSubmissionRequest") ~ ("appResource" -> jarUrl) ~
          ("mainClass" -> application.mainClass) ~ ("appArgs" -> application.appArgs.getOrElse(Nil)) ~
          ("clientSparkVersion" -> JString("3.5.3")) ~ ("sparkProperties" -> properties) ~
          ("environmentVariables" -> application.environmentVariables.getOrElse(Map[String, String]()))
        // The master's submissionId keys the tracked request, and the request manager's id for
        // that request is what gets returned.
        call("/v1/submissions/create", Some(create)).flatMap(succeeded).flatMap { response =>
          val id = (response \ "submissionId").extract[String]
          requestManager.submit(new SparkApplicationSubmitRequest(requestInfo, this, id))
        }
    }

  def getApplication(id: String): Try[SparkApplication] =
    // A missing driverState makes extract throw inside map, which turns the result into a Failure;
    // the two worker fields are optional.
    call(s"/v1/submissions/status/$id", None).flatMap(succeeded).map(response => SparkApplication(id,
      (response \ "driverState").extract[String], (response \ "workerId").extractOpt[String],
      (response \ "workerHostPort").extractOpt[String]))

  def killApplication(id: String)(implicit requestInfo: RequestInfo): Try[String] =
    // Reading the status first makes an unknown id fail before any kill request is queued; the
    // kill itself is sent when that request starts.
    getApplication(id).flatMap(_ => requestManager.submit(new KillSparkApplicationRequest(requestInfo, this, id)))

  /** Asks the master to kill the application. */
  def kill(id: String): Try[JValue] = call(s"/v1/submissions/kill/$id", Some(JObject())).flatMap(succeeded)
}
