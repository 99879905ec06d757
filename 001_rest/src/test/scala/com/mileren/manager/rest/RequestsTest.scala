/*
 * Tests the request lifecycle in two ways. Through REST, a mutating call answers 202 with a
 * request id; that request can be read, found by status filter, deleted once, and is gone
 * afterwards. The test also drives SimpleRequestManager's limits directly with HeldRequest, which
 * completes only when released.
 */
package com.mileren.manager.rest

import com.mileren.manager.rest.RestTestSupport.rest
import com.mileren.manager.rest.requests.simple.SimpleRequestManager
import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import com.mileren.manager.rest.service.UnableToSubmitRequestException
import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RequestsTest {
  implicit val formats: Formats = DefaultFormats

  @Test
  def mutatingCallAnswersARequestThatCanBeListedReadAndDeleted(): Unit = {
    val submitted = rest.post("/containers", s"""{"host":"${rest.host}"}""")
    val request = rest.awaitCompleted(submitted)
    // The 202 body is the bare request id.
    assertEquals(submitted.body, (request \ "id").extract[String])
    assertTrue((request \ "description").extract[String].startsWith("Start container"))

    val completed = rest.get("/requests?status=completed").json.extract[List[JValue]]
    assertTrue(completed.exists(r => (r \ "id").extract[String] == submitted.body))
    // An unfiltered listing leaves out this completed request.
    assertFalse(rest.get("/requests").json.extract[List[JValue]].exists(r => (r \ "id").extract[String] == submitted.body))
    assertEquals(204, rest.delete(s"/requests/${submitted.body}").status)
    assertEquals(404, rest.get(s"/requests/${submitted.body}").status)
    assertEquals(404, rest.delete(s"/requests/${submitted.body}").status)
  }

  /** A request that runs until released. */
  class HeldRequest extends RequestWrapper(RequestInfo("http://localhost")) {
    /**
     * Volatile because the test thread sets it while polling on another thread reads it.
     */
    @volatile var released = false

    override def start(): Unit = description = "held"

    override def tryComplete(): Unit = if (released) setCompleted()
  }

  @Test
  def managerHonoursItsRunningAndCompletedLimits(): Unit = {
    // With both limits at one, a second submit is refused while the first is still held.
    val manager = SimpleRequestManager(1, 1)
    val first = new HeldRequest
    val firstId = manager.submit(first).get
    assertTrue(manager.submit(new HeldRequest).failed.get.isInstanceOf[UnableToSubmitRequestException])

    first.released = true
    // The manager completes the released request without the test calling tryComplete, so the test
    // just waits.
    while (manager.get(firstId).exists(_.isRunning)) Thread.sleep(20)
    val second = new HeldRequest
    second.released = true
    val secondId = manager.submit(second).get
    while (manager.get(secondId).exists(_.isRunning)) Thread.sleep(20)
    // Completing the second request pushed the first out of the single completed slot, so it is
    // gone entirely.
    assertEquals(None, manager.get(firstId))
    assertEquals(List(secondId), manager.getAll.map(_.id))
  }
}
