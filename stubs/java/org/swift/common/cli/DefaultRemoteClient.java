// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli;

import java.net.URI;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.helpers.DefaultAuthenticationHelper;
import org.swift.common.cli.helpers.DefaultRequestHelper;
import org.swift.common.cli.objects.ServerInfo;

/** A client of a remote server: its address, the credentials and the requests. */
public class DefaultRemoteClient extends CliClient {
    protected String server;
    protected String user;
    protected DefaultAuthenticationHelper defaultAuthenticationHelper;

    public DefaultRemoteClient(Base base) {
        super(base);
    }

    public static String getDefaultCloudLicenseMessage() {
        return "The license of the app could not be verified.";
    }

    @Override
    protected void addParameters() {
        super.addParameters();
        addOption("server", "Server address, for example http://localhost:8990.");
        addParametersForCredentials();
    }

    protected void addParametersForCredentials() {
        addOption("user", "User name for remote access.");
        addOption("password", "User password for remote access.");
    }

    /** User, password, and the API token that Cloud takes in place of a password. */
    protected void addParametersForCredentialsAtlassianCloud() {
        addOption("user", "User name or email for remote access.");
        addOption("password", "User password for remote access.");
        addOption("token", "API token, used in place of a password.");
    }

    /** Path of the service under the server address. */
    public String getDefaultServiceExtension() {
        return "";
    }

    public DefaultRequestHelper getRequestHelper() {
        return new DefaultRequestHelper(this);
    }

    public DefaultAuthenticationHelper getAuthenticationHelper() throws ClientException, RemoteRestException {
        if (defaultAuthenticationHelper == null) defaultAuthenticationHelper = new DefaultAuthenticationHelper(this);
        return defaultAuthenticationHelper;
    }

    /** A value that was set, else the parameter, else that of the client that made this one. */
    protected String getSetting(String value, String name, Function<DefaultRemoteClient, String> fromParent) {
        if (value == null) value = getStringOrNull(name);
        return value == null && parentClient instanceof DefaultRemoteClient ? fromParent.apply((DefaultRemoteClient) parentClient) : value;
    }

    public String getServer() {
        return StringUtils.removeEnd(getSetting(server, "server", DefaultRemoteClient::getServer), "/");
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getUser() {
        return getSetting(user, "user", DefaultRemoteClient::getUser);
    }

    public void setUser(String user) {
        this.user = user;
    }

    /** The password, or else the token. */
    public String getPasswordNoException() {
        return getSetting(null, getStringOrNull("password") != null ? "password" : "token", DefaultRemoteClient::getPasswordNoException);
    }

    public void verifyRequiredServer() throws ClientException {
        if (StringUtils.isBlank(getServer())) throw new ClientException("Missing required parameter: server.");
    }

    public void verifyRequiredTokenOrPassword() throws ClientException {
        if (StringUtils.isBlank(getPasswordNoException())) throw new ClientException("Missing required parameter: password or token.");
    }

    /** Whether the server is on Cloud: its host ends in .atlassian.net. */
    public boolean isCloudAddress() {
        String host = getServer() == null ? null : URI.create(getServer()).getHost();
        return host != null && host.toLowerCase().endsWith(".atlassian.net");
    }

    /** The application's version from its application links manifest. */
    public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getRequestHelper();
        helper.makeRequest("/rest/applinks/1.0/manifest");
        return new ServerInfo(JsonUtils.getStringOrNull(helper.getResponseJsonLegacy(), "version"));
    }
}
