/*
 * Exercises the host and container endpoints on the shared test server. One test starts a
 * container with memory, zone and VM arguments, finds it by comparing container ids before and
 * after, reads its details and statistics, then restarts and kills it. The other test checks that
 * the single host lists exactly the running containers and reports operating system data matching
 * the test JVM's own. It also checks that unknown hosts and bodies without a host are refused.
 */
package com.mileren.manager.rest

import com.mileren.manager.rest.RestTestSupport.rest
import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class HostsAndContainersTest {
  implicit val formats: Formats = DefaultFormats

  /**
   * Ids are compared as sets, so the order the server lists containers in does not matter.
   */
  private def containerIds: Set[String] = rest.get("/containers").json.extract[List[JValue]].map(c => (c \ "id").extract[String]).toSet

  @Test
  def containersAreStartedReportedRestartedAndKilled(): Unit = {
    val before = containerIds
    rest.startContainer(""","memory":"128m","zone":"zone-a","vmArguments":["-Da=b"]""")
    // The set difference isolates the new container even when other tests left containers running.
    val id = (containerIds -- before).head
    val container = rest.get(s"/containers/$id").json
    assertEquals(List("zone-a"), (container \ "zones").extract[List[String]])
    // The expected pid is the test's own, so the started container runs in this process.
    assertEquals(ProcessHandle.current().pid(), (container \ "pid").extract[Long])

    assertTrue((rest.get(s"/containers/$id/details/jvm").json \ "vmVersion").extract[String].nonEmpty)
    assertTrue((rest.get(s"/containers/$id/statistics/jvm").json \ "memoryHeapUsedInBytes").extract[Long] > 0)
    assertTrue((rest.get(s"/containers/$id/details/transport").json \ "port").extract[Int] > 0)
    assertEquals(0, (rest.get(s"/containers/$id/statistics/transport").json \ "queueSize").extract[Int])

    // A restart keeps the container's id.
    rest.awaitCompleted(rest.post(s"/containers/$id/restart"))
    assertTrue(containerIds.contains(id))
    rest.awaitCompleted(rest.delete(s"/containers/$id"))
    assertFalse(containerIds.contains(id))
    assertEquals(404, rest.get(s"/containers/$id").status)
    assertEquals(404, rest.post(s"/containers/$id/restart").status)
    // A body that is not JSON is refused with 400.
    assertEquals(400, rest.post("/containers", "not json").status)
  }

  @Test
  def hostsReportTheirContainersAndOperatingSystem(): Unit = {
    rest.startContainer()
    val hosts = rest.get("/hosts").json.extract[List[JValue]]
    // Everything runs on one machine, so exactly one host is listed.
    assertEquals(1, hosts.size)
    val host = (hosts.head \ "name").extract[String]
    assertEquals(containerIds, (rest.get(s"/hosts/$host").json \ "containers").extract[List[String]].toSet)
    assertEquals(containerIds, rest.get(s"/hosts/$host/containers").json.extract[List[JValue]].map(c => (c \ "id").extract[String]).toSet)

    val os = rest.get(s"/hosts/$host/details/os").json
    assertEquals(Runtime.getRuntime.availableProcessors, (os \ "availableProcessors").extract[Int])
    assertEquals(System.getProperty("os.arch"), (os \ "arch").extract[String])
    val statistics = rest.get(s"/hosts/$host/statistics/os").json
    assertTrue((statistics \ "freePhysicalMemorySizeInBytes").extract[Long] > 0)
    assertTrue((statistics \ "cpuPercFormatted").extract[String].endsWith("%"))
    assertEquals(404, rest.get("/hosts/no-such-host/details/os").status)
    // An unknown host is 404, while a body with no host at all is 400.
    assertEquals(404, rest.post("/containers", """{"host":"no-such-host"}""").status)
    assertEquals(400, rest.post("/containers", """{"memory":"1g"}""").status)
  }
}
