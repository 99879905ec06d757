/*
 * Names the four OAuth flow kinds that authentication code can pick from.
 */
package com.mileren.rest.client.java.invoker.auth;

public enum OAuthFlow {

    accessCode,

    implicit,

    password,

    application

}
