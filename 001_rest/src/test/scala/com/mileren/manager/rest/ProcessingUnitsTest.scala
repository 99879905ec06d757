/*
 * Tests the processing unit endpoints end to end. Archives are uploaded, listed, downloaded and
 * deleted. In a full lifecycle, a two-instance unit with an embedded space is deployed, written to
 * directly, scaled up and down, relocated, quiesced, and undeployed both with and without keeping
 * its archive. The archive is built in memory as a jar holding only a pu.xml whose space name
 * comes from a context property. Status codes show the refusal rules: 423 while an archive is in
 * use, 403 for an existing name or an undeployable request, 400 for malformed input and 404 for
 * unknown names.
 */
package com.mileren.manager.rest

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.mileren.document.SpaceDocument
import com.mileren.manager.rest.RestTestSupport.rest
import com.mileren.metadata.SpaceTypeDescriptorBuilder
import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.openspaces.core.GigaSpaceConfigurer
import org.openspaces.core.space.UrlSpaceConfigurer

class ProcessingUnitsTest {
  implicit val formats: Formats = DefaultFormats

  /** An archive whose pu.xml declares an embedded space named by a context property. */
  private def archive: Array[Byte] = {
    // Rebuilt on every call, so the download is compared with a fresh copy of the same bytes.
    val bytes = new ByteArrayOutputStream()
    val zip = new ZipOutputStream(bytes)
    zip.putNextEntry(new ZipEntry("META-INF/spring/pu.xml"))
    // The string has no s prefix, so ${space.name} stays literal for the deployment's context
    // properties to fill.
    zip.write("""<beans xmlns:os-core="http://www.openspaces.org/schema/core"><os-core:embedded-space id="space" space-name="${space.name}"/></beans>"""
      .getBytes(StandardCharsets.UTF_8))
    // close finishes the entry and writes the zip directory before the bytes are taken.
    zip.close()
    bytes.toByteArray
  }

  private def instances(unit: String): List[JValue] = rest.get(s"/pus/$unit/instances").json.extract[List[JValue]]

  @Test
  def archivesAreUploadedListedDownloadedAndDeleted(): Unit = {
    val upload = rest.upload("/pus/resources", "files-pu.jar", archive)
    assertEquals(201, upload.status)
    // The upload answers the archive's absolute download URL under /resources.
    assertEquals(rest.baseUrl + "/resources/files-pu.jar", upload.body)
    assertTrue(rest.get("/pus/resources").json.extract[List[String]].contains("files-pu.jar"))
    assertArrayEquals(archive, rest.download("/resources/files-pu.jar"))
    assertEquals(204, rest.delete("/pus/resources/files-pu.jar").status)
    assertEquals(404, rest.get("/resources/files-pu.jar").status)
    // Deleting a second time is 404: a missing archive is not silently ignored.
    assertEquals(404, rest.delete("/pus/resources/files-pu.jar").status)
  }

  @Test
  def unitIsDeployedScaledRelocatedQuiescedAndUndeployed(): Unit = {
    // Two containers, so relocation has another container to move an instance to.
    rest.startContainer()
    rest.startContainer()
    assertEquals(201, rest.upload("/pus/resources", "orders-pu.jar", archive).status)
    // The context property fills ${space.name}, so the embedded space is named orders-space.
    rest.awaitCompleted(rest.post("/pus",
      """{"resource":"orders-pu.jar","name":"orders","topology":{"instances":2},"contextProperties":{"space.name":"orders-space"}}"""))

    val unit = rest.get("/pus/orders").json
    assertEquals("stateful", (unit \ "processingUnitType").extract[String])
    assertEquals("intact", (unit \ "status").extract[String])
    assertEquals(List("orders-space"), (unit \ "spaces").extract[List[String]])
    // The unit is not partitioned, so each instance of its space holds every entry.
    val gigaSpace = new GigaSpaceConfigurer(new UrlSpaceConfigurer("jini://*/*/orders-space")).create()
    gigaSpace.getTypeManager.registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Order").idProperty("id", false)
      .addFixedProperty("id", classOf[Integer]).create())
    for (i <- 1 to 3) gigaSpace.write(new SpaceDocument("Order").setProperty("id", i))
    assertEquals(3, (rest.get("/spaces/orders-space/instances/orders-space~2/query?typeName=Order").json \ "rows").extract[List[JValue]].size)
    assertEquals(3, (rest.get("/spaces/orders-space/instances/orders-space~2/statistics/types").json \ "Order" \ "entries").extract[Int])
    assertTrue(rest.get("/pus").json.extract[List[JValue]].exists(u => (u \ "name").extract[String] == "orders"))
    // Re-uploading or deleting an archive that a deployed unit uses is 423, and deploying an
    // existing name is 403.
    assertEquals(423, rest.upload("/pus/resources", "orders-pu.jar", archive).status)
    assertEquals(423, rest.delete("/pus/resources/orders-pu.jar").status)
    assertEquals(403, rest.post("/pus", """{"resource":"orders-pu.jar","name":"orders"}""").status)

    // Adding an instance takes the count from 2 to 3; removing orders~3 brings back the original
    // two.
    rest.awaitCompleted(rest.post("/pus/orders/instances"))
    assertEquals(3, instances("orders").size)
    rest.awaitCompleted(rest.delete("/pus/orders/instances/orders~3"))
    assertEquals(List("orders~1", "orders~2"), instances("orders").map(i => (i \ "id").extract[String]))

    val first = rest.get("/pus/orders/instances/orders~1").json
    val from = (first \ "containerId").extract[String]
    rest.awaitCompleted(rest.post("/pus/orders/instances/orders~1/relocate"))
    // Relocating without a container id must still move the instance off its current container.
    assertNotEquals(from, (rest.get("/pus/orders/instances/orders~1").json \ "containerId").extract[String])
    assertEquals(404, rest.post("/pus/orders/instances/orders~1/relocate?containerId=no-such").status)

    rest.awaitCompleted(rest.post("/pus/orders/quiesce?description=upgrade"))
    assertEquals(JBool(true), rest.get("/pus/orders").json \ "quiesceDetails" \ "quiesced")
    rest.awaitCompleted(rest.post("/pus/orders/unquiesce"))
    assertEquals(JBool(false), rest.get("/pus/orders").json \ "quiesceDetails" \ "quiesced")

    // No container is in the zone, so the unit stays scheduled and reports its planned instances.
    assertEquals(202, rest.post("/pus", """{"resource":"orders-pu.jar","name":"web","topology":{"instances":2},"sla":{"requiresIsolation":false,"zones":["nowhere"]}}""").status)
    // The deploy answers 202 before the unit is visible, so the test polls until it is listed. A
    // scheduled unit never becomes intact, so its deploy request is never awaited.
    while (rest.get("/pus/web").status == 404) Thread.sleep(50)
    val web = rest.get("/pus/web").json
    assertEquals("scheduled", (web \ "status").extract[String])
    // The topology reports the two planned instances even though none run.
    assertEquals(JInt(2), web \ "topology" \ "instances")
    // keepFile=true keeps orders-pu.jar for the deploys that follow.
    rest.awaitCompleted(rest.delete("/pus/web?keepFile=true"))

    rest.awaitCompleted(rest.delete("/pus/orders?keepFile=true"))
    assertEquals(404, rest.get("/pus/orders").status)
    assertTrue(rest.get("/pus/resources").json.extract[List[String]].contains("orders-pu.jar"))
    // With no keepFile parameter the archive stays; only the later keepFile=false removes it.
    rest.awaitCompleted(rest.post("/pus", """{"resource":"orders-pu.jar","name":"orders2"}"""))
    rest.awaitCompleted(rest.delete("/pus/orders2"))
    assertTrue(rest.get("/pus/resources").json.extract[List[String]].contains("orders-pu.jar"))
    rest.awaitCompleted(rest.post("/pus", """{"resource":"orders-pu.jar","name":"orders3"}"""))
    rest.awaitCompleted(rest.delete("/pus/orders3?keepFile=false"))
    assertFalse(rest.get("/pus/resources").json.extract[List[String]].contains("orders-pu.jar"))
  }

  @Test
  def badRequestsAreRefused(): Unit = {
    assertEquals(404, rest.get("/pus/no-such-unit").status)
    assertEquals(404, rest.get("/pus/no-such-unit/instances").status)
    // keepFile must be a boolean, and the 400 is answered even though the unit does not exist.
    assertEquals(400, rest.delete("/pus/no-such-unit?keepFile=maybe").status)
    assertEquals(403, rest.post("/pus", """{"resource":"no-such.jar","name":"nothing"}""").status)
    assertEquals(403, rest.post("/pus", """{"resource":"x.jar","name":"x","topology":{"schema":"partitioned","instances":2}}""").status)
    // A body without a resource is malformed and gets 400, while a missing archive gets 403.
    assertEquals(400, rest.post("/pus", """{"name":"no-resource"}""").status)
  }
}
