/*
 * Wraps the plugin manager's JSON for one installed app, with its license and Marketplace data
 * attached later through setters. Field getters read the JSON on every call. The same six values,
 * in LABELS order, feed both the labeled text output and the CSV rows, and RemoteLicense reuses
 * appendCsvRow for its own columns.
 */
package com.galdalin.upm.cli.objects;

import java.io.PrintStream;
import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;

/**
 * An app installed on the server, from the plugin manager's JSON for it.
 */
public class RemoteAddon
{
	/**
	 * The order must match getValues, since appendFormattedOutput pairs the two arrays by index.
	 */
	static final String[] LABELS = {"Key", "Name", "Version", "Enabled", "User Installed", "Uses Licensing"};

	protected final JSONObject json;
	protected RemoteLicense license;
	protected com.galdalin.marketplace.cli.objects.RemoteAddon marketplaceAddon;

	public RemoteAddon(final JSONObject json)
	{
		this.json = json;
	}

	/**
	 * Find the first app in the list whose key or name is the identifier.
	 *
	 * @param addon		App key or name
	 * @param list		Apps to search
	 * @return			Matching app or null
	 */
	public static RemoteAddon find(final String addon, final List<RemoteAddon> list)
	{
		// Comparison is exact and case-sensitive, and the first hit wins, so "Example" matches
		// neither "Example Tools" nor any key.
		for (RemoteAddon entry : list)
		{
			if (addon.equals(entry.getKey()) || addon.equals(entry.getName()))
			{
				return entry;
			}
		}
		return null;
	}

	public String getKey()
	{
		return JsonUtils.getString(json, "key");
	}

	public String getName()
	{
		return JsonUtils.getString(json, "name");
	}

	public String getVersion()
	{
		return JsonUtils.getString(json, "version");
	}

	public boolean isEnabled()
	{
		// Each flag is true only when its value reads as the string "true"; anything else gives
		// false.
		return "true".equals(JsonUtils.getString(json, "enabled"));
	}

	public boolean isUserInstalled()
	{
		return "true".equals(JsonUtils.getString(json, "userInstalled"));
	}

	public boolean usesLicensing()
	{
		return "true".equals(JsonUtils.getString(json, "usesLicensing"));
	}

	/** Path of the app under the plugin manager's service. */
	public String getRequest()
	{
		// For key com.example.tools this gives "/com.example.tools-key".
		return "/" + getKey() + "-key";
	}

	/** Path of the app's license under the plugin manager's service. */
	public String getLicenseRequest()
	{
		return getRequest() + "/license";
	}

	protected String[] getValues()
	{
		return new String[] {getKey(), getName(), getVersion(), String.valueOf(isEnabled()), String.valueOf(isUserInstalled()), String.valueOf(usesLicensing())};
	}

	public void appendFormattedOutput(final StringBuilder builder)
	{
		String[] values = getValues();
		for (int i = 0; i < LABELS.length; i++)
		{
			builder.append(LABELS[i]).append(": ").append(values[i]).append('\n');
		}
	}

	public static void appendCsvHeader(final StringBuilder builder)
	{
		appendCsvRow(builder, LABELS);
	}

	public void appendCsv(final StringBuilder builder)
	{
		appendCsvRow(builder, getValues());
	}

	static void appendCsvRow(final StringBuilder builder, final String[] values)
	{
		// A comma goes before every value but the first, and no line end is written. Callers can
		// therefore append license cells to the same row before ending it.
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
			{
				builder.append(',');
			}
			CliUtils.appendDoubleQuoteString(builder, values[i]);
		}
	}

	public RemoteLicense getLicense()
	{
		return license;
	}

	public void setLicense(final RemoteLicense license)
	{
		this.license = license;
	}

	public com.galdalin.marketplace.cli.objects.RemoteAddon getMarketplaceAddon()
	{
		return marketplaceAddon;
	}

	public void setMarketplaceAddon(final com.galdalin.marketplace.cli.objects.RemoteAddon marketplaceAddon)
	{
		this.marketplaceAddon = marketplaceAddon;
	}

	public void debug(final PrintStream out)
	{
		out.println("App: " + json.toJSONString());
		// Marketplace data is printed only when a caller has attached it.
		if (marketplaceAddon != null)
		{
			out.println("Marketplace application: " + marketplaceAddon.getServerApplication());
		}
	}
}
