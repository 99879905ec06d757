/*
 * Stand-in for the data grid platform's marker of a class of custom REST actions. Its public
 * methods with a JAX-RS method annotation (GET, POST, PUT, DELETE) answer on the class's @Path
 * joined with the method's; parameters are bound by @QueryParam name, with @DefaultValue, and
 * @RolesAllowed names the privilege a call needs. The class has a public constructor that takes no
 * argument or the admin (served by no registry).
 */
package org.openspaces.admin.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomManagerResource {
}
