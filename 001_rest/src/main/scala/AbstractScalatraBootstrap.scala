/*
 * Wires up the REST server: constructing this class builds one shared admin, a request manager, a
 * resource manager and the services over them, each exposed as an implicit so API servlets built
 * in a subclass can pick them up. The servlet container later calls init, which sets up the
 * security manager, scans the classpath for custom actions and mounts the static servlet at the
 * root. It calls destroy at shutdown, which closes the admin and the security manager. The vals
 * are initialized in declaration order, so each must stay below the ones it reads.
 */
import javax.servlet.ServletContext

import com.mileren.internal.utils.Singletons
import com.mileren.manager.rest._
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
import org.scalatra._

import scala.util.{Failure, Success}

abstract class AbstractScalatraBootstrap extends LifeCycle {

  val logger = Logger(getClass)

  override def init(context: ServletContext) {

    // A Failure aborts startup by rethrowing; Success(Some) means security is on, and any other
    // result (Success(None)) runs unsecured.
    RestSecurityManager.init match {
      case Failure(throwable) =>
        logger.error("Failed to create security manager", throwable)
        throw throwable
      case Success(Some(sm)) => logger.info("Security manager has been created successfully")
      case _ => logger.info("Running in non-secured mode")
    }

    // Errors from scanning or mounting are rethrown, so init aborts as for the security manager.
    try {
      val scanner: CustomActionReflectionScanner = new CustomActionReflectionScanner(customActions, admin)
      scanner.scanClasspath()
      context.mount(new api.StaticServlet(customActions, resourceManager), "/*")
    } catch {
      case e: Throwable =>
        logger.error("Failed to mount the custom actions", e)
        throw e
    }

  }

  override def destroy(context: ServletContext) {
    admin.close()
    RestSecurityManager.close()
  }

  // Base path of the mounted servlets; subclasses may override it
  def getBase: String = ""

  /**
   * Integer.getInteger reads a JVM system property and falls back to the default when it is unset
   * or not an integer; these must stay above requestManager or they would still be null when it is
   * built.
   */
  val DEFAULT_MAX_PENDING_REQUESTS = Integer.getInteger("com.gs.manager.rest.max-running-requests", 1000)
  val DEFAULT_MAX_COMPLETED_REQUESTS = Integer.getInteger("com.gs.manager.rest.max-completed-requests", 100000)

  // Create shared beans
  implicit val admin: DefaultAdmin = initAdmin
  implicit val requestManager: RequestManager = initRequestManager
  implicit val resourceManager: ResourceManager = initResourceManager

  def initRequestManager: RequestManager = SimpleRequestManager(DEFAULT_MAX_PENDING_REQUESTS,
    DEFAULT_MAX_COMPLETED_REQUESTS)

  def initResourceManager: ResourceManager = new SimpleResourceManager(
    SystemLocations.singleton.work("RESTresources").toFile,
    SystemLocations.singleton.work("sparkRESTApplications").toFile)

  implicit val hostService: HostService = new HostService(admin)(requestManager)
  implicit val deploymentsService: DeploymentsService = new DeploymentsService()(admin, resourceManager, requestManager)
  implicit val infoService: InfoService = new InfoService(admin)
  implicit val requestService: RequestService = new RequestService(requestManager)
  implicit val sparkService: SparkService = new SparkService(resourceManager, requestManager)

  private def initAdmin: DefaultAdmin = {

    val SHARED_ADMIN_KEY: String = "xap.rest.admin"
    val newAdmin: RestAdmin = new RestAdmin
    // Use an existing instance if exists, otherwise use the new instance
    val theAdmin: DefaultAdmin = Singletons.putIfAbsent(SHARED_ADMIN_KEY, newAdmin).asInstanceOf[DefaultAdmin]
    // Reference comparison tells whether putIfAbsent stored this instance; only then is it
    // started, otherwise the spare new instance is closed and the already shared one is returned.
    if (theAdmin == newAdmin) {
      logger.debug("Initializing new Admin (v2)")
      theAdmin.begin()
    }
    else {
      logger.debug("Using existing Admin (v2)")
      newAdmin.close()
    }
    theAdmin
  }

  val customActions:CustomActionsManager = new CustomActionsManager
}
