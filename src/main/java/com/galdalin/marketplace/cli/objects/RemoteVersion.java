/*
 * Answers questions about one Marketplace version straight from its JSON: its name and build
 * number, its deployment per hosting, and whether an application version falls in its
 * compatibility range. compareVersions compares version texts numerically.
 */
package com.galdalin.marketplace.cli.objects;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

/**
 * A version of a Marketplace app: its name, its version (build) number, the hostings it is deployed to and the
 * application versions it is compatible with.
 */
public class RemoteVersion
{
	protected final JSONObject json;

	public RemoteVersion(final JSONObject json)
	{
		this.json = json;
	}

	public String getName()
	{
		return JsonUtils.getString(json, "name");
	}

	public String getVersionNumber()
	{
		return JsonUtils.getString(json, "buildNumber");
	}

	/** Whether the version is deployed for the hosting (server or cloud). */
	public boolean isHosting(final String hosting)
	{
		return "true".equals(JsonUtils.getString(json, "deployment", hosting));
	}

	/** Whether the application's version lies in the version's range for the application and hosting. */
	public boolean isCompatible(final String application, final String applicationVersion, final String hosting)
	{
		if (application == null || StringUtils.isBlank(applicationVersion))
		{
			return false;
		}
		// A match needs the application, an entry for the hosting, and both bounds inclusive, with
		// a missing bound left open. With min 8.0 and max 9.4, application version 9.10 fails
		// because 9.10 is after 9.4.
		for (Object entry : JsonUtils.getJsonArray(json, "compatibilities"))
		{
			JSONObject compatibility = (JSONObject) entry;
			String min = JsonUtils.getStringOrNull(compatibility, "hosting", hosting, "min", "version");
			String max = JsonUtils.getStringOrNull(compatibility, "hosting", hosting, "max", "version");
			if (application.equals(JsonUtils.getString(compatibility, "application"))
					&& JsonUtils.getObject(compatibility, "hosting", hosting) != null
					&& (min == null || compareVersions(min, applicationVersion) <= 0)
					&& (max == null || compareVersions(applicationVersion, max) <= 0))
			{
				return true;
			}
		}
		return false;
	}

	/** Compares dotted versions number by number: 9.10 is after 9.9. */
	static int compareVersions(final String first, final String second)
	{
		// Splitting on runs of non-digits gives the number parts, and a missing part counts as 0,
		// so 9.1 equals 9.1.0.
		String[] a = first.split("\\D+");
		String[] b = second.split("\\D+");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			long difference = (i < a.length ? toNumber(a[i]) : 0) - (i < b.length ? toNumber(b[i]) : 0);
			if (difference != 0)
			{
				return difference < 0 ? -1 : 1;
			}
		}
		return 0;
	}

	static long toNumber(final String part)
	{
		// An empty part, as a leading non-digit produces, counts as 0; a digit run too long for a
		// long makes parseLong throw NumberFormatException.
		return part.isEmpty() ? 0 : Long.parseLong(part);
	}
}
