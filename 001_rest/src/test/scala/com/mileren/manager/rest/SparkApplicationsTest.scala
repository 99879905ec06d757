package com.mileren.manager.rest

import com.mileren.manager.rest.RestTestSupport.rest
import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import standins.SparkMaster

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SparkApplicationsTest {
  implicit val formats: Formats = DefaultFormats
  private var master: SparkMaster = _

  @BeforeAll
  def startMaster(): Unit = {
    master = new SparkMaster(0, 1500)
    System.setProperty("com.gs.spark.master-rest-url", s"http://localhost:${master.getPort}")
    assertEquals(201, rest.upload("/spark/applications/resources", "pi.jar", "jar".getBytes).status)
  }

  @AfterAll
  def stopMaster(): Unit = {
    master.stop()
    System.clearProperty("com.gs.spark.master-rest-url")
  }

  private val submit = """{"appResource":"pi.jar","mainClass":"org.example.Pi","appArgs":["10"]}"""

  @Test
  def applicationIsSubmittedFollowedToCompletionAndReported(): Unit = {
    val request = rest.awaitCompleted(rest.post("/spark/applications", submit))
    val statusUrl = (request \ "statusUrl").extract[String]
    // The submission id is the last path segment of the request's statusUrl.
    val id = statusUrl.substring(statusUrl.lastIndexOf('/') + 1)
    val application = rest.get(s"/spark/applications/$id").json
    assertEquals("FINISHED", (application \ "driverState").extract[String])
    assertEquals(id, (application \ "submissionId").extract[String])
  }

  @Test
  def runningApplicationIsKilled(): Unit = {
    val submitted = rest.post("/spark/applications", submit)
    // The submission is accepted with 202, and its body holds the request id used to look up
    // /requests.
    assertEquals(202, submitted.status)
    val statusUrl = (rest.get(s"/requests/${submitted.body}").json \ "statusUrl").extract[String]
    val id = statusUrl.substring(statusUrl.lastIndexOf('/') + 1)
    rest.awaitCompleted(rest.delete(s"/spark/applications/$id"))
    assertEquals("KILLED", (rest.get(s"/spark/applications/$id").json \ "driverState").extract[String])
    // Killing the driver makes the original submission request end as failed.
    assertEquals("failed", (rest.awaitRequest(submitted) \ "status").extract[String])
  }

  @Test
  def unknownApplicationsJarsAndMastersAreRefused(): Unit = {
    assertEquals(404, rest.get("/spark/applications/driver-none").status)
    assertEquals(404, rest.delete("/spark/applications/driver-none").status)
    assertEquals(404, rest.post("/spark/applications", """{"appResource":"never.jar","mainClass":"x.Y"}""").status)
    assertEquals(400, rest.post("/spark/applications", """{"mainClass":"x.Y"}""").status)
    System.setProperty("com.gs.spark.master-rest-url", "http://localhost:1")
    try assertEquals(503, rest.post("/spark/applications", submit).status)
    finally System.setProperty("com.gs.spark.master-rest-url", s"http://localhost:${master.getPort}")
  }
}
