/*
 * Tests PATCH of Kubernetes stateful sets through the REST server, against a local
 * KubernetesApiServer holding three sets of two replicas. A good patch completes once the rollout
 * is ready and raises the set's generation. A patch whose pod cannot be scheduled, or whose
 * rollout never becomes ready, fails the request. Unknown sets, malformed patches and a cluster
 * type other than Kubernetes are refused.
 */
package com.mileren.manager.rest

import java.io.IOException
import java.nio.file.{Files, Paths}

import com.mileren.manager.rest.RestTestSupport.rest
import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import standins.KubernetesApiServer

/**
 * PER_CLASS lets the BeforeAll and AfterAll methods be instance methods that use these fields.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KubernetesTest {
  implicit val formats: Formats = DefaultFormats
  private var apiServer: KubernetesApiServer = _
  private val namespace = Paths.get("/var/run/secrets/kubernetes.io/serviceaccount/namespace")
  /**
   * Records whether the test created the namespace file, so stopApiServer deletes only a file it
   * made.
   */
  private var namespaceWritten = false

  /** Supplies what a pod has: the API server's kubeconfig, the namespace file and the cluster type. */
  @BeforeAll
  def startApiServer(): Unit = {
    // Port 0 lets the API server take any free port.
    apiServer = new KubernetesApiServer(0)
    // KUBECONFIG must be set to a writable path; an unset variable gives null, which Paths.get
    // rejects.
    apiServer.writeKubeconfig(Paths.get(System.getenv("KUBECONFIG")))
    apiServer.addStatefulSet("web", 2)
    apiServer.addStatefulSet("db", 2)
    apiServer.addStatefulSet("cache", 2)
    if (!Files.exists(namespace)) {
      assertThrows(classOf[IOException], () => KubernetesUtils.getInstance()) // outside a pod; retried once the file is there
      Files.createDirectories(namespace.getParent)
      Files.write(namespace, "default\n".getBytes)
      namespaceWritten = true
    }
    // badPatchesAreRefused switches this property temporarily and restores KUBERNETES afterwards.
    System.setProperty("com.gs.manager.cluster.type", "KUBERNETES")
  }

  @AfterAll
  def stopApiServer(): Unit = {
    System.clearProperty("com.gs.manager.cluster.type")
    apiServer.stop()
    if (namespaceWritten) Files.delete(namespace)
  }

  @Test
  def patchCompletesOnceTheRolloutIsReady(): Unit = {
    val request = rest.awaitCompleted(rest.patch("/kubernetes/statefulsets/web",
      """[{"op":"replace","path":"/spec/template/spec/containers/0/image","value":"app:2"}]"""))
    assertTrue((request \ "description").extract[String].contains("web"))
    val web = KubernetesUtils.getInstance().getStatefulSet("web")
    assertEquals("app:2", web.getSpec.getTemplate.getSpec.getContainers.get(0).getImage)
    // After this single patch, the set's generation must be 2.
    assertEquals(2L, web.getMetadata.getGeneration)
  }

  @Test
  def stuckRolloutsFailThePatch(): Unit = {
    // awaitRequest is used rather than awaitCompleted, because this request is expected to fail.
    val request = rest.awaitRequest(rest.patch("/kubernetes/statefulsets/db",
      """[{"op":"add","path":"/spec/template/spec/nodeSelector/disktype","value":"ssd"}]"""))
    assertEquals("failed", (request \ "status").extract[String])
    assertTrue((request \ "error").extract[String].contains("Scheduling error for pod [db-1]"))

    // Lowers the rollout timeout so the never-ready rollout fails quickly; finally clears the
    // property even if waiting throws.
    System.setProperty("com.gs.manager.kubernetes.rollout-timeout", "1000")
    val neverReady = try rest.awaitRequest(rest.patch("/kubernetes/statefulsets/cache",
      """[{"op":"replace","path":"/spec/template/spec/containers/0/image","value":"missing:1"}]"""))
    finally System.clearProperty("com.gs.manager.kubernetes.rollout-timeout")
    assertEquals("Rollout of statefulSet [cache] did not finish in time", (neverReady \ "error").extract[String])
  }

  @Test
  def badPatchesAreRefused(): Unit = {
    val patch = """[{"op":"replace","path":"/spec/replicas","value":"3"}]"""
    assertEquals(404, rest.patch("/kubernetes/statefulsets/no-such-set", patch).status)
    // A single object instead of a JSON array is not a valid patch, hence 400.
    assertEquals(400, rest.patch("/kubernetes/statefulsets/web", """{"op":"replace"}""").status)
    // With another cluster type the endpoint answers 403; finally restores KUBERNETES for the
    // other tests.
    System.setProperty("com.gs.manager.cluster.type", "SERVICE_GRID")
    try assertEquals(403, rest.patch("/kubernetes/statefulsets/web", patch).status)
    finally System.setProperty("com.gs.manager.cluster.type", "KUBERNETES")
  }
}
