/*
 * Stand-in for the data grid platform's space configurers: how a space is looked up (served by no
 * registry).
 */
package org.openspaces.core.space;

import com.torvelio.core.IJSpace;

public interface SpaceConfigurer {

    IJSpace space();
}
