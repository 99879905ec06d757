/*
 * Deploys a space with two partitions and backups, then checks the REST views of it. The checks
 * cover its topology, its instances and their modes, and queries over the whole space and over
 * single instances. They also cover the operation, type and replication statistics and the demote
 * action. A second test expects bad or unknown requests to get 400 or 404. Both tests use the
 * shared server from RestTestSupport.
 */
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
    // Two containers host 2 partitions, each with a primary and a backup, which gives the four
    // instances checked below.
    rest.awaitCompleted(rest.post("/spaces?name=trades&partitions=2&backups=true"))

    val space = rest.get("/spaces/trades").json
    assertEquals(JInt(2), space \ "topology" \ "partitions")
    assertTrue(rest.get("/spaces").json.extract[List[JValue]].exists(s => (s \ "name").extract[String] == "trades"))
    val instances = rest.get("/spaces/trades/instances").json.extract[List[JValue]]
    assertEquals(List("PRIMARY", "BACKUP", "PRIMARY", "BACKUP"), instances.map(i => (i \ "mode").extract[String]))
    assertEquals("NONE", (instances.head \ "suspendInfo" \ "suspendType").extract[String])

    val gigaSpace = new GigaSpaceConfigurer(new UrlSpaceConfigurer("jini://*/*/trades")).create()
    gigaSpace.getTypeManager.registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Trade").idProperty("id", false)
      .addFixedProperty("id", classOf[Integer]).addFixedProperty("symbol", classOf[String]).create())
    // Ids 1 to 4 are written, and only id 2 gets symbol B, so three entries match symbol 'A'.
    for (i <- 1 to 4) gigaSpace.write(new SpaceDocument("Trade").setProperty("id", i).setProperty("symbol", if (i == 2) "B" else "A"))

    // Three rows match but maxResults=1 returns one, so hasMore is true.
    val query = rest.get("/spaces/trades/query?typeName=Trade&filter=symbol%3D%27A%27&columns=id&maxResults=1").json
    assertEquals(List("id"), (query \ "columns").extract[List[String]])
    assertEquals(1, (query \ "rows").extract[List[JValue]].size)
    assertEquals(JBool(true), query \ "hasMore")
    // An entry routes to partition id % 2, so the first partition holds ids 2 and 4; a backup answers as its primary.
    def ids(instance: String, query: String = "") =
      (rest.get(s"/spaces/trades/instances/$instance/query?typeName=Trade&columns=id$query").json \ "rows").extract[List[model.StringCollection]].map(_.values)
    assertEquals(List(List("2"), List("4")), ids("trades~1_1"))
    assertEquals(List(List("1"), List("3")), ids("trades~2_2"))
    // trades~2_1 holds ids 1 and 3, both with symbol A, and maxResults=1 keeps only the first.
    assertEquals(List(List("1")), ids("trades~2_1", "&filter=symbol%3D%27A%27&maxResults=1"))

    val operations = rest.get("/spaces/trades/statistics/operations").json
    assertEquals(4, (operations \ "writeCount").extract[Int])
    assertEquals(4, (operations \ "readCount").extract[Int])
    assertEquals(4, (operations \ "objectCount").extract[Int])
    val partitionOperations = rest.get("/spaces/trades/instances/trades~1_1/statistics/operations").json
    // Partition 1 received ids 2 and 4, so it counts 2 writes out of the space's 4.
    assertEquals(2, (partitionOperations \ "writeCount").extract[Int])
    assertEquals(2, (partitionOperations \ "readCount").extract[Int])
    assertEquals(4, (rest.get("/spaces/trades/statistics/types").json \ "Trade" \ "entries").extract[Int])
    // Backup trades~1_2 reports the same 2 entries as its primary.
    assertEquals(2, (rest.get("/spaces/trades/instances/trades~1_2/statistics/types").json \ "Trade" \ "entries").extract[Int])
    val replication = rest.get("/spaces/trades/instances/trades~1_1/statistics/replication").json
    // The channel from trades~1_1 to its backup carried 2 packets, matching the 2 writes to that
    // partition.
    assertEquals(2, (replication \ "channels" \ "trades~1_2" \ "numberOfReplicatedPackets").extract[Int])

    rest.awaitCompleted(rest.post("/spaces/trades/instances/trades~1_1/demote?maxSuspendTime=5s"))
    // Demoting trades~1_1 swaps the roles in partition 1, while partition 2 is unchanged.
    assertEquals(List("BACKUP", "PRIMARY", "PRIMARY", "BACKUP"), rest.get("/spaces/trades/instances").json.extract[List[JValue]].map(i => (i \ "mode").extract[String]))
    // trades~1_1 is now a backup, so a second demote of it is refused.
    assertEquals(403, rest.post("/spaces/trades/instances/trades~1_1/demote").status)
    assertEquals(400, rest.post("/spaces/trades/instances/trades~1_2/demote?maxSuspendTime=soon").status)
  }

  @Test
  def badRequestsAreRefused(): Unit = {
    assertEquals(400, rest.post("/spaces").status)
    assertEquals(400, rest.post("/spaces?name=x&partitions=two").status)
    assertEquals(404, rest.get("/spaces/no-such-space").status)
    assertEquals(404, rest.get("/spaces/no-such-space/query?typeName=T").status)
    // Without typeName the request is refused with 400 before the space is looked up, while the
    // same query with a typeName gets 404.
    assertEquals(400, rest.get("/spaces/no-such-space/query").status)
    assertEquals(404, rest.get("/spaces/no-such-space/instances/x/statistics/operations").status)
  }
}
