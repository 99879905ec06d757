/*
 * Stand-in for the marker of a bean method the container calls when its space instance changes mode
 * or suspend state (served by no registry).
 */
package org.openspaces.core.space.status;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SpaceStatusChanged {
}
