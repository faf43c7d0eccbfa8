// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli.helpers;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteDisallowedException;
import org.swift.common.cli.CliClient.RemoteInvalidRequestException;
import org.swift.common.cli.CliClient.RemoteNotAuthorizedException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;

/** One REST request of a client to its server's service. */
public class DefaultRequestHelper {

    public enum RequestType {
        GET, POST, PUT, DELETE
    }

    public enum RequestContentType {
        JSON("application/json"),
        UPM_INSTALLED("application/vnd.atl.plugins.installed+json"),
        UPM_PLUGIN("application/vnd.atl.plugins.plugin+json"),
        UPM_PLUGINS("application/vnd.atl.plugins+json"),
        UPM_INSTALL_URI("application/vnd.atl.plugins.install.uri+json");

        final String mediaType;

        RequestContentType(String mediaType) {
            this.mediaType = mediaType;
        }
    }

    protected final DefaultRemoteClient client;
    protected RequestType requestType = RequestType.GET;
    protected RequestContentType contentType = RequestContentType.JSON;
    protected Map<String, String> parameters;
    protected JSONObject postData;
    protected boolean useAuthorization = true;
    protected URI responseUrl;
    protected String responseData = "";

    public DefaultRequestHelper(DefaultRemoteClient client) {
        this.client = client;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public void setContentType(RequestContentType contentType) {
        this.contentType = contentType;
    }

    /** Query parameters of the request. */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /** JSON body of the request. */
    public void setPostData(JSONObject postData) {
        this.postData = postData;
    }

    public void setUseAuthorization(boolean useAuthorization) {
        this.useAuthorization = useAuthorization;
    }

    public String getService() {
        return client.getDefaultServiceExtension();
    }

    /** Sends the request to server + service + request, following redirects. */
    public void makeRequest(String request) throws ClientException, RemoteRestException {
        String url = client.getServer() + getService() + request
            + (parameters == null ? "" : CliUtils.generateParameterString(parameters, request.contains("?")));
        HttpRequestBase httpRequest = requestType == RequestType.POST ? new HttpPost(url)
            : requestType == RequestType.PUT ? new HttpPut(url)
            : requestType == RequestType.DELETE ? new HttpDelete(url) : new HttpGet(url);
        httpRequest.setHeader("Accept", contentType.mediaType + ", */*");
        if (postData != null && httpRequest instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(
                new StringEntity(postData.toJSONString(), ContentType.create(contentType.mediaType, StandardCharsets.UTF_8)));
        }
        String user = client.getUser();
        if (useAuthorization && StringUtils.isNotBlank(user) && !"anonymous".equals(user)) {
            String basic = user + ":" + StringUtils.defaultString(client.getPasswordNoException());
            httpRequest.setHeader("Authorization", "Basic " + Base64.encodeBase64String(basic.getBytes(StandardCharsets.UTF_8)));
        }
        HttpClientContext context = HttpClientContext.create();
        CookieStore cookieStore = client.getAuthenticationHelper().getCookieStore();
        if (cookieStore != null) context.setCookieStore(cookieStore);
        if (client.getVerbose()) client.getOut().println("request: " + requestType + " " + url);
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
                CloseableHttpResponse response = httpClient.execute(httpRequest, context)) {
            responseData = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            List<URI> redirects = context.getRedirectLocations();
            responseUrl = redirects == null || redirects.isEmpty() ? httpRequest.getURI() : redirects.get(redirects.size() - 1);
            if (client.getDebug()) client.getOut().println("response: " + responseData);
            processResponse(response);
            int code = response.getStatusLine().getStatusCode();
            if (code >= 400) handleBadResponseCode(code, requestType, request, true);
        } catch (IOException exception) {
            throw new ClientException("Unable to reach " + url + ": " + CliUtils.hidePassword(exception.toString()));
        }
    }

    /** Takes what a client needs from the response headers. */
    protected void processResponse(HttpResponse response) {
    }

    /** The address of the last response, after redirects. */
    public URI getResponseUrl() {
        return responseUrl;
    }

    public JSONObject getResponseJsonLegacy() throws ClientException {
        return JsonUtils.getJson(responseData);
    }

    /** Throws the exception for a failed response; with showResponse, the message has the response's text. */
    public void handleBadResponseCode(int code, RequestType type, String request, boolean showResponse)
            throws ClientException, RemoteRestException {
        String message = "Request " + type + " " + request + " failed with status " + code
            + (showResponse && StringUtils.isNotBlank(responseData) ? ": " + StringUtils.abbreviate(responseData, 500) : ".");
        switch (code) {
            case 400:
                throw new RemoteInvalidRequestException(message);
            case 401:
                throw new RemoteNotAuthorizedException(message + " Check the user and password or token.");
            case 403:
                throw new RemoteDisallowedException(message);
            case 404:
                throw new ClientException(message);
            default:
                throw new RemoteRestException(message);
        }
    }
}
