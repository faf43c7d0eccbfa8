/*
 * Picks one version from a RemoteAddon's version list, by hosting, by application compatibility,
 * or by name or build number. Each search returns the first match in list order, which is the
 * newest only because the list is read newest first. The lookups by hosting and by name throw
 * ClientException on no match, while the compatibility lookup returns null.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.marketplace.cli.objects.RemoteAddon;
import com.galdalin.marketplace.cli.objects.RemoteVersion;

import org.swift.common.cli.CliClient.ClientException;

/**
 * Choice of a Marketplace app's version. The app's versions must have been read, newest first.
 */
public class VersionHelper
{
	/**
	 * @return			Newest version for the hosting
	 * @throws ClientException	when there is none
	 */
	public RemoteVersion getLatestVersion(final RemoteAddon addon, final String hosting) throws ClientException
	{
		RemoteVersion version = addon.getLatestVersion(hosting);
		if (version != null)
		{
			return version;
		}
		throw new ClientException("No " + hosting + " version of app '" + addon.getKey() + "' found on Marketplace.");
	}

	/**
	 * @return			Newest version for the hosting that is compatible with the application's version, or null
	 */
	public RemoteVersion getLatestCompatibleVersion(final RemoteAddon addon, final String application, final String applicationVersion, final String hosting)
	{
		for (RemoteVersion version : addon.getVersions())
		{
			// isCompatible is false for a null application or a blank application version, so such
			// calls always end with null.
			if (version.isHosting(hosting) && version.isCompatible(application, applicationVersion, hosting))
			{
				return version;
			}
		}
		return null;
	}

	/**
	 * @param version		Version name or version (build) number
	 * @return			That version
	 * @throws ClientException	when the app has no such version
	 */
	public RemoteVersion getRemoteVersion(final RemoteAddon addon, final String version) throws ClientException
	{
		for (RemoteVersion entry : addon.getVersions())
		{
			// Matching is exact and case-sensitive, and the first entry whose name or build number
			// equals the text wins.
			if (version.equals(entry.getName()) || version.equals(entry.getVersionNumber()))
			{
				return entry;
			}
		}
		throw new ClientException("Version '" + version + "' of app '" + addon.getKey() + "' not found on Marketplace.");
	}
}
