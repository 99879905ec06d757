/*
 * Concrete bootstrap: after the base init has set up security and custom actions, it mounts one
 * API servlet per resource under getBase, each constructor picking up the matching implicit
 * service from the base class.
 */
import javax.servlet.ServletContext

import com.mileren.manager.rest.api._
import org.scalatra._

class ScalatraBootstrap extends AbstractScalatraBootstrap {

  override def init(context: ServletContext) {

    super.init(context)

    // A failing mount is rethrown, so init aborts rather than serve only some of the APIs.
    try {
      // With the default empty base these paths are /containers, /hosts and so on.
      context.mount(new ContainersApi, getBase + "/containers")
      context.mount(new HostsApi, getBase + "/hosts")
      context.mount(new InfoApi, getBase + "/info")
      context.mount(new KubernetesApi, getBase + "/kubernetes")
      context.mount(new PusApi, getBase + "/pus")
      context.mount(new RequestsApi, getBase + "/requests")
      context.mount(new SpacesApi, getBase + "/spaces")
      context.mount(new SparkApi, getBase + "/spark")
    } catch {
      case e: Throwable =>
        logger.error("Failed to mount the APIs", e)
        throw e
    }
  }

}
