/*
 * Converts an optional authenticated REST user into a credentials provider for later calls.
 */
package com.mileren.manager.rest.security

import com.mileren.security.directory.{EmptyCredentialsProvider, DefaultCredentialsProvider, CredentialsProvider}

trait SecurityUtils {

  def toCredentialsProvider( restUser:Option[RestUser] ):CredentialsProvider =
    restUser match {
      // With no user, the shared empty provider is used in place of named credentials.
      case None => EmptyCredentialsProvider.get
      case Some(user) => new DefaultCredentialsProvider( user.username, user.password )

    }
}
