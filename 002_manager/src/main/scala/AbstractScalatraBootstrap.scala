import com.mileren.internal.utils.Singletons
import com.mileren.manager.rest.{CustomActionReflectionScanner, CustomActionsManager}
import com.mileren.manager.rest.api.StaticServlet
import com.mileren.manager.rest.requests.RequestManager
import com.mileren.manager.rest.requests.simple.SimpleRequestManager
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.manager.rest.resources.simple.SimpleResourceManager
import com.mileren.manager.rest.security.RestSecurityManager
import com.mileren.manager.rest.service._
import com.mileren.manager.rest.util.RestAdmin
import com.mileren.start.SystemLocations
import grizzled.slf4j.Logger
import org.openspaces.admin.internal.admin.DefaultAdmin
import org.scalatra.LifeCycle

import javax.servlet.ServletContext
import scala.util.{Failure, Success}

abstract class AbstractScalatraBootstrap extends LifeCycle {
  val logger = Logger(getClass)

  /**
   * These are read from system properties once, at construction, falling back to 1000 and 100000,
   * and are passed to SimpleRequestManager.
   */
  val DEFAULT_MAX_PENDING_REQUESTS = Integer.getInteger("com.gs.manager.rest.max-running-requests", 1000)
  val DEFAULT_MAX_COMPLETED_REQUESTS = Integer.getInteger("com.gs.manager.rest.max-completed-requests", 100000)

  /**
   * Vals initialize top to bottom, so these three must stay above the services that take them as
   * constructor arguments, or those services would receive null.
   */
  implicit val admin = initAdmin
  implicit val requestManager = initRequestManager
  implicit val resourceManager = initResourceManager
  implicit val hostService = new HostService(admin, requestManager)
  implicit val deploymentsService = new DeploymentsService(admin, resourceManager, requestManager)
  implicit val infoService = new InfoService(admin)
  implicit val requestService = new RequestService(requestManager)
  implicit val sparkService = new SparkService(resourceManager, requestManager)
  implicit val dbService = new DbService(admin, resourceManager)

  val customActions = new CustomActionsManager()

  override def init(context: ServletContext) {
    // A Failure is logged and rethrown, aborting init, while Success(None) runs unsecured.
    RestSecurityManager.init() match {
      case Failure(throwable) =>
        logger error("Failed to create security manager", throwable)
        throw throwable
      case Success(securityManager) if securityManager.isDefined => logger info "Security manager has been created successfully"
      case _ => logger info "Running in non-secured mode"
    }

    // Any throwable from scanning or mounting is only printed, so init returns even if no servlet
    // was mounted.
    try {
      val scanner: CustomActionReflectionScanner = new CustomActionReflectionScanner(customActions, admin)
      scanner.scanClasspath
      context.mount(new StaticServlet(customActions, resourceManager),"/*")
    } catch {
      case e:Throwable => e.printStackTrace()
    }
  }

  override def destroy(context: ServletContext) {
    admin close()
    RestSecurityManager.close()
  }

    def initRequestManager: RequestManager = {
      SimpleRequestManager(DEFAULT_MAX_PENDING_REQUESTS, DEFAULT_MAX_COMPLETED_REQUESTS)
    }

    def initResourceManager:ResourceManager = {
      new SimpleResourceManager(
        SystemLocations.singleton.work("RESTresources").toFile,
        SystemLocations.singleton.work("sparkRESTApplications").toFile
      )
    }
      /**
   * Admin is kept as a shared singleton, so an already registered instance is reused
   * and only a newly registered one is started.
   */
  private def initAdmin: DefaultAdmin = {

    val SHARED_ADMIN_KEY = "xap.rest.admin"

    val newAdmin: DefaultAdmin = new RestAdmin
    // putIfAbsent yields whichever admin is stored under the key, either an earlier one or
    // newAdmin.
    val theAdmin: DefaultAdmin = Singletons.putIfAbsent(SHARED_ADMIN_KEY, newAdmin).asInstanceOf[DefaultAdmin]

    // Only the caller whose RestAdmin got stored calls begin(), and otherwise newAdmin is left
    // unused.
    if (theAdmin == newAdmin) {
      logger.debug("Initializing new Admin (restui)")
      theAdmin.begin()
    } else {
      logger.debug("Using existing Admin (restui)")
    }

    theAdmin
  }
}
