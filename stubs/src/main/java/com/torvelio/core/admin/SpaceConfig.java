/*
 * Stand-in for the configuration of a space, as far as its blob store (served by no registry).
 */
package com.torvelio.core.admin;

import java.util.Properties;

public class SpaceConfig {

    private final Properties blobStoreProperties;

    public SpaceConfig(Properties blobStoreProperties) {
        this.blobStoreProperties = blobStoreProperties;
    }

    public Properties getBlobStoreProperties() {
        return blobStoreProperties;
    }
}
