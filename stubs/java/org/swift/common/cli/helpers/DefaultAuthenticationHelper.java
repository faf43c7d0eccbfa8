// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli.helpers;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.swift.common.cli.DefaultRemoteClient;

/** Authentication state of a client: once cookies are handled, the cookies that the server sets are sent back. */
public class DefaultAuthenticationHelper {
    protected CookieStore cookieStore;

    /** A helper for the requests of the client. */
    public DefaultAuthenticationHelper(DefaultRemoteClient client) {
    }

    public void handleCookies() {
        if (cookieStore == null) cookieStore = new BasicCookieStore();
    }

    /** The kept cookies, or null while cookies are not handled. */
    public CookieStore getCookieStore() {
        return cookieStore;
    }
}
