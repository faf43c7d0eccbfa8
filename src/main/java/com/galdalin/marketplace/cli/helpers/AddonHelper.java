/*
 * Reads Marketplace app data over REST and wraps it in RemoteAddon. getRemoteAddon fetches the app
 * JSON unless the caller already has it, then optionally fetches the version list. It turns client
 * failures into either a message naming the app key or a null result. getJson is the one place
 * requests go out, through the client's shared request helper.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteAddon;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRequestHelper;

/**
 * Marketplace app lookups.
 */
public class AddonHelper
{
	protected final MarketplaceClient client;

	public AddonHelper(final MarketplaceClient client)
	{
		this.client = client;
	}

	/**
	 * Get a Marketplace app, with an exception if it can't be had.
	 *
	 * @see #getRemoteAddon(JSONObject, String, boolean, boolean)
	 */
	public RemoteAddon getRemoteAddon(final JSONObject addonJson, final String addonKey, final boolean includeVersions) throws ClientException, RemoteRestException
	{
		return getRemoteAddon(addonJson, addonKey, includeVersions, true);
	}

	/**
	 * Get a Marketplace app.
	 *
	 * @param addonJson		App JSON already read, or null to read it
	 * @param addonKey		App key
	 * @param includeVersions	Whether to read the app's versions, newest first
	 * @param throwException	Whether to throw an exception or return null when the app can't be had
	 * @return			App, or null
	 * @throws ClientException	when the app can't be had and throwException is set
	 * @throws RemoteRestException	on REST errors
	 */
	public RemoteAddon getRemoteAddon(JSONObject addonJson, final String addonKey, final boolean includeVersions, final boolean throwException) throws ClientException, RemoteRestException
	{
		// Only ClientException is caught: a failed versions request also drops an app that was
		// read successfully, and RemoteRestException passes through unchanged whatever
		// throwException says.
		try
		{
			if (addonJson == null)
			{
				addonJson = getJson("/addons/" + addonKey);
			}
			RemoteAddon remoteAddon = new RemoteAddon(addonJson);
			if (includeVersions)
			{
				remoteAddon.setVersions(JsonUtils.getJsonArray(getJson("/addons/" + addonKey + "/versions"), "_embedded", "versions"));
			}
			return remoteAddon;
		}
		catch (ClientException exception)
		{
			if (throwException)
			{
				throw new ClientException("Unable to get app '" + addonKey + "' from Marketplace. " + exception.getMessage());
			}
			return null;
		}
	}

	protected JSONObject getJson(final String request) throws ClientException, RemoteRestException
	{
		DefaultRequestHelper helper = client.getRequestHelper();
		// The response is taken from the same helper straight after makeRequest, so these two
		// calls must stay together and in this order.
		helper.makeRequest(request);
		return helper.getResponseJsonLegacy();
	}
}
