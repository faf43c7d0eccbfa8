/*
 * Connects the CLI to the Marketplace REST API. The server address always comes from the
 * marketplace.url system property or the default, never from the command line, and the service
 * path is fixed. The app and version helpers are made on first request and then kept, and
 * AddonHelper sends its requests through this client's request helper.
 */
package com.galdalin.marketplace.cli;

import com.galdalin.marketplace.cli.helpers.AddonHelper;
import com.galdalin.marketplace.cli.helpers.VersionHelper;

import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.Base;
import org.swift.common.cli.DefaultRemoteClient;

/** Client of the Marketplace REST API (version 2), for app and version lookups. */
public class MarketplaceClient extends DefaultRemoteClient {
    static final String DEFAULT_SERVER = "https://marketplace.atlassian.com";
    static final String DEFAULT_SERVICE = "/rest/2";
    /** System property with another Marketplace address, for example one on this machine. */
    public static final String SERVER_PROPERTY = "marketplace.url";

    protected AddonHelper addonHelper;
    protected VersionHelper versionHelper;

    public MarketplaceClient(Base base) {
        super(base);
    }

    /** The Marketplace address, whatever server the parameters name. */
    @Override
    public String getServer() {
        // A trailing slash on the property value is dropped, so a value ending in "/" gives the
        // same address as one without it.
        return StringUtils.removeEnd(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER), "/");
    }

    @Override
    public String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;
    }

    public AddonHelper getAddonHelper() {
        if (addonHelper == null) addonHelper = new AddonHelper(this);
        return addonHelper;
    }

    public VersionHelper getVersionHelper() {
        if (versionHelper == null) versionHelper = new VersionHelper();
        return versionHelper;
    }
}
