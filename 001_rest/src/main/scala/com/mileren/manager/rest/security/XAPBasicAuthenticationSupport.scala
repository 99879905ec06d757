/*
 * Adds HTTP Basic authentication and privilege checks to a Scalatra servlet, switched on only when
 * the system property com.gs.security.enabled equals "true", ignoring case. When it is on, one
 * "Basic" strategy is registered and handles unauthenticated requests. When it is off, every check
 * passes and no user is returned.
 */
package com.mileren.manager.rest.security

import grizzled.slf4j.Logger
import org.scalatra.ScalatraBase
import org.scalatra.auth.strategy.BasicAuthSupport
import org.scalatra.auth.{ScentryConfig, ScentryStrategy, ScentrySupport}
import com.mileren.security.authorities.Privilege
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

trait XAPBasicAuthenticationSupport extends ScentrySupport[RestUser] with BasicAuthSupport[RestUser] {
  self:ScalatraBase=>
  val logger = Logger(getClass)

  val realm: String = "Basic realm"

  /**
   * Read once, when the trait is initialised.
   */
  val isSecured = sys.props.get("com.gs.security.enabled").exists(_.equalsIgnoreCase("true"))

  val strategy: Option[ScentryStrategy[RestUser]] = if (isSecured) Some(new XAPBasicAuthStrategy(self, realm)) else None

  /**
   * Sessions keep only the username, so a user restored from a session has null for the other two
   * fields.
   */
  protected def fromSession = { case username: String => RestUser(username, null, null) }

  protected def toSession = { case usr: RestUser => usr.username }

  protected val scentryConfig: ScentryConfiguration = (new ScentryConfig {}).asInstanceOf[ScentryConfiguration]

  override protected def configureScentry() = {
    scentry.unauthenticated {
      scentry.strategies("Basic").unauthenticated()
    }
  }

  override protected def registerAuthStrategies() = {
    if(!strategy.isDefined) {
      logger.error("FATAL - Requesting to register basic authentication strategy while security is disabled")
    }
    else {
      scentry.register("Basic", app => strategy.get)
    }

  }

  /**
   * Halts with 403 only when security is on and f returns false. The functions built by or and and
   * match any user.
   */
  protected def assertPrivileged(f: PartialFunction[RestUser, Boolean]): Unit = {
		(!isSecured || f(user)) match {
      case true =>
      case false => halt(403, "Not enough permissions")

    }
	}

  protected def assertPrivileged(authority:Privilege): Unit = {
    assertPrivileged(or(authority))
  }

  /**
   * For example, or(A, B) passes a user granted A alone.
   */
  protected def or(authorities: Privilege*): PartialFunction[RestUser,Boolean] = {
    case user => authorities.exists(user.authorities.isGranted)
  }

  protected def and(authorities: Privilege*): PartialFunction[RestUser,Boolean] = {
    case user => authorities.forall(user.authorities.isGranted)
  }

  protected def assertAuthenticated()(implicit request: HttpServletRequest, response: HttpServletResponse) = {
    if (isSecured)
      super.basicAuth
    else None
  }

  /**
   * None means security is off, not that the login failed.
   */
  protected def getRestUser():Option[RestUser] = if(isSecured) Some(user) else None
}
