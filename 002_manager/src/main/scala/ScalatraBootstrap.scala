/*
 * Mounts each REST API servlet under its own path when the web app starts, handing each one a
 * service value in its second parameter list.
 */
import com.mileren.manager.rest.api._

import javax.servlet.ServletContext

class ScalatraBootstrap extends AbstractScalatraBootstrap {

  /**
   * Scalatra calls init as the application starts, so these routes exist before requests arrive.
   */
  override def init(context: ServletContext) {
    // Runs security setup and the static servlet mount first.
    super.init(context)

    // One failing mount skips every later mount; the error is only printed.
    try {
      context.mount(new ContainersApi()(hostService),"/containers")
      // Dashboard, healthstatus, pus, services and spaces are all given deploymentsService.
      context.mount(new DashboardApi()(deploymentsService),"/dashboard")
      context.mount(new DbApi()(dbService),"/db")
      context.mount(new DownloadServicesDumpApi()(hostService),"/downloadServicesDump")
      context.mount(new HealthstatusApi()(deploymentsService),"/healthstatus")
      context.mount(new HostsApi()(hostService),"/hosts")
      context.mount(new InfoApi()(infoService),"/info")
      context.mount(new PusApi()(deploymentsService),"/pus")
      context.mount(new RequestsApi()(requestService),"/requests")
      context.mount(new ServicesApi()(deploymentsService),"/services")
      context.mount(new SpacesApi()(deploymentsService),"/spaces")
      context.mount(new SparkApi()(sparkService),"/spark")
    } catch {
      // Catching Throwable lets init return normally even after a failed mount.
      case e:Throwable => e.printStackTrace()
    }
  }
}
