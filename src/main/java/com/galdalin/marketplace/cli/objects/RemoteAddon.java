/*
 * Wraps a Marketplace app's JSON together with its versions, which setVersions fills separately.
 * The key and the single-application check read the JSON on each call. Version searches walk the
 * list in stored order and take the first hit.
 */
package com.galdalin.marketplace.cli.objects;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

/**
 * A Marketplace app, from its JSON, whose latest version names the applications it is for.
 */
public class RemoteAddon
{
	protected final JSONObject json;
	protected final List<RemoteVersion> versions = new ArrayList<>();

	public RemoteAddon(final JSONObject json)
	{
		this.json = json;
	}

	public String getKey()
	{
		return JsonUtils.getString(json, "key");
	}

	/** The one application (such as jira) that the app's latest version is for, or null when it is for several. */
	public String getServerApplication()
	{
		// The set drops repeats, so two compatibility entries naming the same application count as
		// one; two different applications, or no entries at all, give null.
		Set<String> applications = new LinkedHashSet<>();
		for (Object compatibility : JsonUtils.getJsonArray(json, "_embedded", "version", "compatibilities"))
		{
			applications.add(JsonUtils.getString((JSONObject) compatibility, "application"));
		}
		return applications.size() == 1 ? applications.iterator().next() : null;
	}

	public boolean isSingleServerApplicationAddon()
	{
		return getServerApplication() != null;
	}

	/** Versions, newest first. */
	public List<RemoteVersion> getVersions()
	{
		return versions;
	}

	public void setVersions(final JSONArray array)
	{
		// Clearing first makes a second call replace the versions rather than add to them.
		versions.clear();
		for (Object entry : array)
		{
			versions.add(new RemoteVersion((JSONObject) entry));
		}
	}

	/** Newest version for the hosting (server or cloud), or null. */
	public RemoteVersion getLatestVersion(final String hosting)
	{
		for (RemoteVersion version : versions)
		{
			if (version.isHosting(hosting))
			{
				return version;
			}
		}
		return null;
	}

	/** Newest version for Server, or null. */
	public RemoteVersion getLatestServerVersion()
	{
		return getLatestVersion("server");
	}
}
