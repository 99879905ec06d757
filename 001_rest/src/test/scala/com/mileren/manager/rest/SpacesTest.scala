package com.mileren.manager.rest

import com.mileren.document.SpaceDocument
import com.mileren.metadata.SpaceTypeDescriptorBuilder
import com.mileren.manager.rest.RestTestSupport.rest
import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.openspaces.core.GigaSpaceConfigurer
import org.openspaces.core.space.UrlSpaceConfigurer

class SpacesTest {
  implicit val formats: Formats = DefaultFormats

  @Test
  def spaceIsDeployedQueriedReportedAndDemoted(): Unit = {
    rest.startContainer()
    rest.startContainer()
    rest.awaitCompleted(rest.post("/spaces?name=trades&partitions=1&backups=true"))

    val space = rest.get("/spaces/trades").json
    assertEquals(JInt(1), space \ "topology" \ "partitions")
    assertTrue(rest.get("/spaces").json.extract[List[JValue]].exists(s => (s \ "name").extract[String] == "trades"))
    val instances = rest.get("/spaces/trades/instances").json.extract[List[JValue]]
    assertEquals(List("PRIMARY", "BACKUP"), instances.map(i => (i \ "mode").extract[String]))
    assertEquals("NONE", (instances.head \ "suspendInfo" \ "suspendType").extract[String])

    val gigaSpace = new GigaSpaceConfigurer(new UrlSpaceConfigurer("jini://*/*/trades")).create()
    gigaSpace.getTypeManager.registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Trade").idProperty("id", false)
      .addFixedProperty("id", classOf[Integer]).addFixedProperty("symbol", classOf[String]).create())
    for (i <- 1 to 3) gigaSpace.write(new SpaceDocument("Trade").setProperty("id", i).setProperty("symbol", if (i == 2) "B" else "A"))

    val query = rest.get("/spaces/trades/query?typeName=Trade&filter=symbol%3D%27A%27&columns=id&maxResults=1").json
    assertEquals(List("id"), (query \ "columns").extract[List[String]])
    assertEquals(1, (query \ "rows").extract[List[JValue]].size)
    assertEquals(JBool(true), query \ "hasMore")
    val all = rest.get("/spaces/trades/instances/trades~1_1/query?typeName=Trade").json
    assertEquals(3, (all \ "rows").extract[List[JValue]].size)

    val operations = rest.get("/spaces/trades/statistics/operations").json
    assertEquals(3, (operations \ "writeCount").extract[Int])
    assertEquals(3, (operations \ "objectCount").extract[Int])
    assertEquals(3, (rest.get("/spaces/trades/instances/trades~1_1/statistics/operations").json \ "writeCount").extract[Int])
    assertEquals(3, (rest.get("/spaces/trades/statistics/types").json \ "Trade" \ "entries").extract[Int])
    assertEquals(3, (rest.get("/spaces/trades/instances/trades~1_2/statistics/types").json \ "Trade" \ "entries").extract[Int])
    val replication = rest.get("/spaces/trades/instances/trades~1_1/statistics/replication").json
    assertEquals(3, (replication \ "channels" \ "trades~1_2" \ "numberOfReplicatedPackets").extract[Int])

    rest.awaitCompleted(rest.post("/spaces/trades/instances/trades~1_1/demote?maxSuspendTime=5s"))
    assertEquals(List("BACKUP", "PRIMARY"), rest.get("/spaces/trades/instances").json.extract[List[JValue]].map(i => (i \ "mode").extract[String]))
    assertEquals(403, rest.post("/spaces/trades/instances/trades~1_1/demote").status)
    assertEquals(400, rest.post("/spaces/trades/instances/trades~1_2/demote?maxSuspendTime=soon").status)
  }

  @Test
  def badRequestsAreRefused(): Unit = {
    assertEquals(400, rest.post("/spaces").status)
    assertEquals(400, rest.post("/spaces?name=x&partitions=two").status)
    assertEquals(404, rest.get("/spaces/no-such-space").status)
    assertEquals(404, rest.get("/spaces/no-such-space/query?typeName=T").status)
    assertEquals(400, rest.get("/spaces/no-such-space/query").status)
    assertEquals(404, rest.get("/spaces/no-such-space/instances/x/statistics/operations").status)
  }
}
