/*
 * Stand-in for the data grid platform's URL space configurer (served by no registry). A URL
 * starting with "/./" starts the space it names embedded in this JVM; any other URL, such as
 * jini://HOST/GROUP/NAME, finds the running space NAME.
 */
package org.openspaces.core.space;

import com.torvelio.core.IJSpace;

public class UrlSpaceConfigurer implements SpaceConfigurer {

    private final String url;

    public UrlSpaceConfigurer(String url) {
        this.url = url;
    }

    /**
     * The space stand-in has no security, so the credentials are not checked.
     */
    public UrlSpaceConfigurer credentials(String userName, String password) {
        return this;
    }

    @Override
    public IJSpace space() {
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        return IJSpace.find(path.substring(path.lastIndexOf('/') + 1), url.startsWith("/./"));
    }
}
