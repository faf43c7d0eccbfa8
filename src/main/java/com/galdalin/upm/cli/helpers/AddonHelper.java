package com.galdalin.upm.cli.helpers;

import com.galdalin.marketplace.cli.objects.RemoteVersion;
import com.galdalin.upm.cli.UpmClient;
import com.galdalin.upm.cli.objects.RemoteAddon;
import com.galdalin.upm.cli.objects.RemoteLicense;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteDisallowedException;
import org.swift.common.cli.CliClient.RemoteInvalidRequestException;
import org.swift.common.cli.CliClient.RemoteNotAuthorizedException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.FileUtilities;
import org.swift.common.cli.HttpUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRequestHelper;
import org.swift.common.cli.helpers.DefaultRequestHelper.RequestContentType;
import org.swift.common.cli.helpers.DefaultRequestHelper.RequestType;
import org.swift.common.cli.objects.TrackingCounts;

/**
 * Helper for most add-on and license actions.
 *
 */
@SuppressWarnings("unchecked")
public class AddonHelper extends Helper
{
	// Cache fields and constants
	protected JSONObject addonJson;
	/**
	 * Together with INTERVAL_SLEEP, polling lasts at most 90 × 2000 ms = 180 s before it stops
	 * without an error.
	 */
	static final int LOOP_MAX = 90;
	static final int INTERVAL_SLEEP = 2000;
	static final String SERVER_ATLASSIAN_FILE = "atlassian-plugin.xml";
	static final String CONNECT_ATLASSIAN_FILE = "atlassian-connect.json";
	/**
	 * Needs a space before key= and double quotes around the value. For <atlassian-plugin name="A"
	 * key="com.example.app">, the group is com.example.app.
	 */
	static final String SERVER_KEY_REGEX = "<atlassian-plugin[^>]* key=\"([^\"]+)\"";
	/**
	 * At least one space is required after the colon, so "key":"value" written without a space is
	 * not found. The first occurrence anywhere in the file wins, nested keys included.
	 */
	static final String CONNECT_KEY_REGEX = "\"key\": +\"([^\"]+)";
	static final String CONNECT_BASE_URL_REGEX = "\"baseUrl\": +\"([^\"]+)";
	static final String ADDON_KEY_UPM = "com.atlassian.upm.atlassian-universal-plugin-manager-plugin";

	/**
	 * Constructor.
	 *
	 * @param client			Reference to associated calling client
	 */
	public AddonHelper(final UpmClient client)
	{
		super(client);
	}

	/**
	 * Get the cached JSON of all installed apps, loading it if needed.
	 *
	 * @return			Reference to JSON structure of all apps 
	 * @throws ClientException	on client errors
	 * @throws RemoteRestException	on REST errors
	 */
	public JSONObject getAddonJson() throws ClientException, RemoteRestException
	{
		if (addonJson == null)
		{
			initialize();
		}
		return addonJson;
	}

	/**
	 * Initialize (populate) the cached JSON representing all of the addons.
	 *
	 * @throws ClientException	on client errors
	 * @throws RemoteRestException	on REST errors
	 */
	public void initialize() throws ClientException, RemoteRestException
	{
		// Requests the installed apps only when nothing is cached; the result stays until
		// resetCache or resetAccess.
		if (addonJson == null)
		{
			DefaultRequestHelper helper = client.getRequestHelper();
			helper.setContentType(RequestContentType.UPM_INSTALLED);
			helper.makeRequest("/");
			addonJson = helper.getResponseJsonLegacy();
		}
	}

	/**
	 * Cause caches to be reset.
	 */
	public void resetCache()
	{
		addonJson = null;
	}

	/**
	 * Cause caches and access token value to be reset.
	 */
	public void resetAccess()
	{
		resetCache();
		client.setUpmToken(null);
	}

	/**
	 * Get map of standard parameters used by UPM.
	 *
	 * @return			Map of standard parameters
	 * @throws ClientException	on client errors
	 * @throws RemoteRestException	on REST errors
	 */
	protected Map<String, String> getStandardParameters() throws ClientException, RemoteRestException
	{
		Map<String, String> parameters = new HashMap<String, String>();
		// Initialize so we collect a token if one is available
		initialize();
		// initialize makes no request while addonJson is cached, so a token is only picked up
		// after resetCache or resetAccess. A blank token adds no parameter at all.
		if (StringUtils.isNotBlank(client.getUpmToken()))
		{
			parameters.put("token", client.getUpmToken());
		}
		return parameters;
	}

	/**
	 * Get map of standard parameters used by UPM and return as URL parameter String.
	 * 
	 * @return			Single-line String with all standard URL parameters  
	 * @throws ClientException	on client errors
	 * @throws RemoteRestException	on REST errors
	 */
	protected String getStandardParametersAsString() throws ClientException, RemoteRestException
	{
		return CliUtils.generateParameterString(getStandardParameters(), false);
	}

	/**
	 * Get add-on data.
	 *
	 * @param addon		Add-on identifier
	 * @return		String describing the requested aspect of the add-on
	 * @throws ClientException	on missing add-on
	 * @throws RemoteRestException	on REST errors
	 */
	public String getAddon(final String addon) throws ClientException, RemoteRestException
	{
		RemoteAddon remoteAddon = getRemoteAddonWithDetails(addon);
		StringBuilder builder = new StringBuilder();
		remoteAddon.appendFormattedOutput(builder);
		if (remoteAddon.getLicense() != null)
		{
			remoteAddon.getLicense().appendFormattedOutput(builder, client.getDateFormatHelper());
		}
		// Save in map for possible later use.
		client.getReplaceMap().put("app", remoteAddon.getKey());
		client.getReplaceMap().put("appName", remoteAddon.getName());
		client.getReplaceMap().put("appVersion", remoteAddon.getVersion());

		String message = "Data for app " + CliUtils.quoteString(remoteAddon.getName());
		return client.standardFinishNew(message, builder.toString());
	}

	/**
	 * Search for a matching add-on currently installed. The identifier is used as a literal pattern against add-on names and keys.
	 *
	 * @param addon			Add-on identification (key or name)
	 * @param throwException	Whether to throw an exception if not found
	 * @return			First add-on matching pattern
	 * @throws ClientException	on missing add-on if throwException is true
	 * @throws RemoteRestException	on REST errors
	 */
	public RemoteAddon getRemoteAddon(final String addon, final boolean throwException) throws ClientException, RemoteRestException
	{
		// Pattern.LITERAL makes the identifier plain text, and the list filter uses matches(). So
		// it must equal a whole name or key exactly, and regex characters in it are not special.
		// Disabled and system apps are included in this search.
		RemoteAddon remoteAddon = RemoteAddon.find(addon, getRemoteAddonList(true, true, 1, Pattern.compile(addon, Pattern.LITERAL), false));
		if (throwException && remoteAddon == null)
		{	throw new ClientException("App '" + addon + "' not found.");
		}
		return remoteAddon;
	}

	/**
	 * Get add-on with details by key.
	 * @param addon         Add-on key
	 * @return              RemoteAddon object with details
	 * @throws ClientException      on missing add-on
	 * @throws RemoteRestException  on REST errors
	 */
	public RemoteAddon getRemoteAddonWithDetails(final String addon) throws ClientException, RemoteRestException
	{
		RemoteAddon remoteAddon = getRemoteAddon(addon, true);

		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setParameters(getStandardParameters());
		// The list entry is replaced by the fuller object from the app's own request.
		helper.makeRequest(remoteAddon.getRequest());
		// Supplement the previous request and make the full object.
		remoteAddon = new RemoteAddon(helper.getResponseJsonLegacy());
		if (remoteAddon.usesLicensing())
		{
			addLicenseDetails(remoteAddon);
		}

		return remoteAddon;
	}

	/**
	 * Add license details to a remote add-on object. The license request should only be done if the add-on uses licensing.
	 *
	 * @param remoteAddon	add-on to modify
	 * @throws ClientException	on client errors
	 * @throws RemoteRestException	on REST errors
	 */
	protected void addLicenseDetails(final RemoteAddon remoteAddon) throws ClientException, RemoteRestException
	{
		DefaultRequestHelper helper = client.getRequestHelper();
		// Parameters are unlikely to be necessary, but it's no extra work, so add anyway.
		helper.setParameters(getStandardParameters());
		helper.makeRequest(remoteAddon.getLicenseRequest());
		remoteAddon.setLicense(new RemoteLicense(helper.getResponseJsonLegacy(), true));
	}

	/**
	 * Add a license to an add-on.
	 *
	 * @param addon		Add-on identification (key or name)
	 * @param license		Add-on license data, as provided by Atlassian Marketplace or expected by the hosting application for add-on private tokens in the case of Cloud
	 * @return			User-readable success message
	 * @throws ClientException	on license/add-on problems
	 * @throws RemoteRestException	on REST errors
	 */
	public String addLicense(final String addon, final String license) throws ClientException, RemoteRestException
	{
		RemoteAddon remoteAddon = getRemoteAddon(addon, true);

		if (remoteAddon.usesLicensing())
		{
			addLicenseDetails(remoteAddon);
			return addLicense(remoteAddon, license);
		}
		else
		{
			throw new ClientException("App " + remoteAddon.getKey() + " does not use licensing.");
		}
	}

	/**
	 * Add a license to an add-on, but expect the add-on to exist and details to be populated.
	 *
	 * @param remoteAddon	Add-on to modify
	 * @param license		Add-on license data, as provided by Atlassian Marketplace or expected by the hosting application for add-on private tokens in the case of Cloud
	 * @return			User-readable success message
	 * @throws ClientException	on license/add-on problems
	 * @throws RemoteRestException	on REST errors
	 */
	protected String addLicense(final RemoteAddon remoteAddon, final String license) throws ClientException, RemoteRestException
	{
		String message = "License added to app " + remoteAddon.getKey() + ".";
		if (client.isCloud())
		{
			addLicenseCloud(remoteAddon, license);
		}
		else
		{
			// See if the license is the same as the existing license (handle double-application)
			if (license.trim().equals(remoteAddon.getLicense().getLicenseKey()))
			{
				message = "License is the same as existing license for app " + remoteAddon.getKey() + ". Ignore request.";
			}
			else
			{
				addLicenseServer(remoteAddon, license);
			}
		}
		return message;
	}

	/**
	 * Add a license to an add-on in Server.
	 *
	 * @param addon		Add-on to modify
	 * @param license		Add-on license data, as provided by Atlassian Marketplace or expected by the hosting application for add-on private tokens in the case of Cloud
	 * @throws ClientException	on license/add-on problems
	 * @throws RemoteRestException	on REST errors
	 */
	protected void addLicenseServer(final RemoteAddon addon, final String license) throws ClientException, RemoteRestException
	{
		JSONObject json = new JSONObject();
		json.put("rawLicense", license);
		try
		{
			DefaultRequestHelper helper = client.getRequestHelper();
			helper.setRequestType(RequestType.PUT);
			helper.setContentType(RequestContentType.UPM_PLUGINS);
			helper.setPostData(json);
			helper.makeRequest(addon.getLicenseRequest());
		}
		catch (RemoteInvalidRequestException exception)
		{
			// A rejected request is reported as an invalid license rather than as the raw REST
			// error.
			throw new ClientException("License is invalid. Ensure that the entire app license is specified exactly as provided.");
		}
	}

	/**
	 * Add a license to an add-on in Cloud.
	 *
	 * @param addon		Add-on object to modify
	 * @param license		Add-on license data, as provided by Atlassian Marketplace or expected by the hosting application for add-on private tokens in the case of Cloud
	 * @throws ClientException	on license/add-on problems
	 * @throws RemoteRestException	on REST errors
	 */
	protected void addLicenseCloud(final RemoteAddon addon, final String license) throws ClientException, RemoteRestException
	{
		JSONObject json = new JSONObject();
		json.put("pluginKey", addon.getKey());
		json.put("token", license);
		// Cloud tokens are posted with state ACTIVE_TRIAL and, unlike Server, without comparing to
		// an existing license.
		json.put("state", "ACTIVE_TRIAL");
		try
		{
			DefaultRequestHelper helper = client.getRequestHelper();
			helper.setRequestType(RequestType.POST);
			helper.setContentType(RequestContentType.UPM_PLUGINS);
			helper.setPostData(json);
			helper.setParameters(getStandardParameters());
			helper.makeRequest("/license-tokens");
		}
		catch (RemoteDisallowedException | RemoteInvalidRequestException exception)
		{
			throw new ClientException("License token is invalid. Private tokens are specific to an app and should be 8 characters.");
		}
	}

	/**
	 * Add licenses to add-ons. Allow multiple licenses. A directory is required for this action. Each file should contain a single license, and it should be named with the add-on key.
	 *
	 * @param file			Directory path containing a list of files containing license, using add-on key as file name (extension is ignored)
	 * @return			User-readable success message
	 * @throws ClientException	on license/add-on problems
	 * @throws RemoteRestException	on REST errors
	 */
	public String addLicenses(final String file) throws ClientException, RemoteRestException
	{
		// Takes enabled and disabled user-installed apps plus UPM, with no limit; other system
		// apps are not considered.
		List<RemoteAddon> list = getRemoteAddonList(true, false, Integer.MAX_VALUE, null, false);
		File directory = new File(file);
		if (!directory.isDirectory())
		{	throw new ClientException("The file parameter must represent a directory for this action. The directory should contain app license files.");
		}
		List<File> fileList = FileUtilities.getFileList(directory, client.hasOption("recursive") || client.getJsapResult().userSpecified("recursive"));
		TrackingCounts tracking = new TrackingCounts();
		int count = 0;
		for (RemoteAddon entry : list)
		{
			if (entry.usesLicensing())
			{
				// This counts apps that use licensing, not files applied; the summary reports both
				// numbers.
				count++;
				addLicenseDetails(entry);
				for (File fileEntry : fileList)
				{
					// We expect the file to match the add-on key.
					String nameNoExtension = StringUtils.substringBeforeLast(fileEntry.getName(), ".");
					// Two forms match: the name minus its last extension, and the whole name. For
					// key com.example.app, "com.example.app.lic" matches the first way. A file
					// named exactly "com.example.app" only matches the second, because stripping
					// its last dot leaves "com.example".
					if (nameNoExtension.equals(entry.getKey()) || fileEntry.getName().equals(entry.getKey()))
					{
						String license = client.getFileAsString(fileEntry.getAbsolutePath(), client.getString("encoding"));
						String message;
						try
						{
							message = addLicense(entry, license);
							tracking.addGood();
						}
						catch (RemoteRestException | ClientException exception)
						{
							// Provide the error, but handle it so we process as many licenses in directory as possible.
							message = exception.getMessage();
							tracking.addBad();
						}
						client.getOut().println(message);
					}
				}
			}
		}
		String message = count + " apps found that use licensing. ";
		message += tracking.getGoodCount() + " licenses added or matched existing license. ";
		if (tracking.getBadCount() > 0)
		{
			message += tracking.getBadCount() + " errors occurred.";
			// This is thrown only after every file has been tried and each result printed. One bad
			// license does not stop the rest, but it still fails the action.
			throw new ClientException(message);
		}
		return message;
	}

	/**
	 * Remove a license from an add-on.
	 *
	 * @param addon		Add-on identification (key or name)
	 * @return			User-readable success message
	 * @throws ClientException	on license/add-on problems
	 * @throws RemoteRestException	on REST errors
	 */
	public String removeLicense(final String addon) throws ClientException, RemoteRestException
	{
		RemoteAddon remoteAddon = getRemoteAddon(addon, true);

		if (client.isCloud())
		{
			removeLicenseCloud(remoteAddon);
		}
		else
		{
			removeLicense(remoteAddon);
		}
		return "License removed from app " + remoteAddon.getKey() + ".";
	}

	/**
	 * Remove a license from an add-on.
	 *
	 * @param addon		Add-on to modify
	 * @throws ClientException	on license/add-on problems
	 * @throws RemoteRestException	on REST errors
	 */
	protected void removeLicense(final RemoteAddon addon) throws ClientException, RemoteRestException
	{
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(RequestType.DELETE);
		helper.makeRequest(addon.getLicenseRequest());
	}

	/**
	 * Remove a license token from an add-on in Cloud.
	 *
	 * @param addon		Add-on to modify
	 * @throws ClientException	on license/add-on problems
	 * @throws RemoteRestException	on REST errors
	 */
	protected void removeLicenseCloud(final RemoteAddon addon) throws ClientException, RemoteRestException
	{
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setRequestType(RequestType.DELETE);
		// Single-app UPM paths append "-key" to the app key; enableOrDisableAddon, uninstallAddon
		// and getLicense use the same form.
		helper.makeRequest("/license-tokens/" + addon.getKey() + "-key");
	}

	/**
	 * Enable or disable an add-on.
	 *
	 * @param addon		Add-on identification (key or name)
	 * @param enable		Whether to enable the specified add-on
	 * @return			User-readable success message
	 * @throws ClientException	on missing add-on
	 * @throws RemoteRestException	on REST errors
	 */
	public String enableOrDisableAddon(final String addon, final boolean enable) throws ClientException, RemoteRestException
	{
		RemoteAddon remoteAddon = getRemoteAddon(addon, true);
		String message;
		// No request is made when the app is already in the requested state.
		if (remoteAddon.isEnabled() && enable)
		{
			message = "App '" + remoteAddon.getKey() + "' already enabled. Request ignored.";
		}
		else
		if (!remoteAddon.isEnabled() && !enable)
		{
			message = "App '" + remoteAddon.getKey() + "' already disabled. Request ignored.";
		}
		else
		{
			JSONObject json = new JSONObject();
			// The value is sent as the string "true" or "false".
			json.put("enabled", enable ? "true" : "false");
			DefaultRequestHelper helper = client.getRequestHelper();
			helper.setRequestType(RequestType.PUT);
			helper.setContentType(RequestContentType.UPM_PLUGIN);
			helper.setPostData(json);
			helper.setParameters(getStandardParameters());
			helper.setUseAuthorization(true);
			helper.makeRequest("/" + remoteAddon.getKey() + "-key");
			message = "App '" + remoteAddon.getKey() + (enable ? "' enabled." : "' disabled.");
		}
		return message;
	}

	/**
	 * Install an add-on. The file or URI must point at a valid install artifact, normally .obr (OSGi bundle), .jar (traditional bundle), or .zip (Universal Binary).
	 *
	 * @param url			URL pointing to a server accessible add-on installation file
	 * @param file			Path to Universal Binary add-on
	 * @param addon		Optional add-on key. If provided, will cause uninstall first if 'uninstall' option is supplied.
	 * @param version		Optional parameter to designate compatible add-on version.
	 * @param wait		Whether to check UPM until installation is done
	 * @return			User-readable success message
	 * @throws ClientException	on invalid request
	 * @throws RemoteRestException	on server problems
	 */
	public String installAddon(String url,
			final String file,
			String addon,
			final String version,
			final boolean wait) throws ClientException, RemoteRestException
	{
		JSONObject responseJson;
		boolean simulate = client.getJsapResult().userSpecified("simulate") || client.hasOption("simulate");
		boolean addonProvided = StringUtils.isNotBlank(addon);
		// file must not be null here; blank and "@default" values are handled further down.
		boolean fileIsDefault = file.equalsIgnoreCase("@default");
		// Uninstall-first happens only for a real run with the "uninstall" option and either a
		// given key or the @default file, whose key is read from project descriptors.
		if (!simulate && (addonProvided || fileIsDefault) && client.hasOption("uninstall"))
		{
			String message;
			try
			{
				client.getOut().println("Uninstall requested before install.");
				// With doContinue true, a missing app returns a "not found. Ignore." message
				// instead of throwing. The 3 second wait below only runs when something was
				// actually removed.
				message = uninstallAddon(addonProvided ? addon : "@default", true);
				// The filename case is different. We might be using the current project artifact as an installation source, so it's possible we could get an error as we find out the add-on key.
				// If we proceed to install the add-on we would otherwise not get an error from "We tried to uninstall", but we would fail on "Installed" because the add-on is, in fact, still installed any version of the add-on has the same key.
				if (!message.contains("Ignore"))
				{
					// Delay installation for 3 seconds in case uninstall still processing in the background.
					CliUtils.sleep(3000l);
				}
			}
			catch (RemoteRestException | ClientException exception)
			{
				// Report the problem, then continue with install. That is, assume that the problem was caused because the add-on wasn't already installed.
				message = "Error trying to uninstall app. Ignore and proceed to install app. Error was " + CliUtils.decode(exception.getMessage());
			}
			client.getOut().println(message);
			// Clear any cached add-on list in case we later need to check what is currently installed.
			addonJson = null;
		}

		String requestedVersion = null;
		String versionNumberMessage = "";
		String extraDiagnosticMessage = "";
		// If addon provided but neither URL nor file provided, then we are supposed to try to get the add-on from Marketplace, which might include finding the latest compatible version.
		boolean useMarketplace = addonProvided && StringUtils.isBlank(url) && StringUtils.isBlank(file);
		if (useMarketplace)
		{
			com.galdalin.marketplace.cli.objects.RemoteAddon marketplaceAddon = client.getMarketplaceClient().getAddonHelper().getRemoteAddon(null, addon, true);
			RemoteVersion marketplaceVersion = null;
			if (client.isCloud())
			{
				// If Cloud then always get the latest version.
				marketplaceVersion = client.getMarketplaceClient().getVersionHelper().getLatestVersion(marketplaceAddon, client.getHosting());
			}
			else
			{
				// The compatible lookup applies only outside Cloud, for a blank or @compatible
				// version, and only for an app targeting a single server application. It also sets
				// the client's application as a side effect. Without a known application version
				// it falls through to the latest.
				if ((StringUtils.isBlank(version) || version.equalsIgnoreCase("@compatible")) && marketplaceAddon.isSingleServerApplicationAddon())
				{
					client.setApplication(marketplaceAddon.getServerApplication());
					if (StringUtils.isNotBlank(client.getApplicationVersion()))
					{
						marketplaceVersion = client.getMarketplaceClient().getVersionHelper().getLatestCompatibleVersion(marketplaceAddon, client.getApplication(), client.getApplicationVersion(), client.getHosting());
					}
				}
			}
			// @latest, a blank version and @compatible without a compatible match all fall back to
			// the latest version. Any other value is looked up as a specific version.
			if (marketplaceVersion == null)
			{
				// If no version, latest or compatible provided then just get the latest version.
				if (StringUtils.isBlank(version) || version.equalsIgnoreCase("@latest") || version.equalsIgnoreCase("@compatible"))
				{
					marketplaceVersion = client.getMarketplaceClient().getVersionHelper().getLatestVersion(marketplaceAddon, client.getHosting());
				}
				else
				{
					marketplaceVersion = client.getMarketplaceClient().getVersionHelper().getRemoteVersion(marketplaceAddon, version);
				}
			}
			// The download URL uses the Marketplace version number. requestedVersion keeps the
			// version name, which is what confirmInstalledVersion compares with the version UPM
			// reports.
			url = "https://marketplace.atlassian.com/download/plugins/" + marketplaceAddon.getKey() + "/version/" + marketplaceVersion.getVersionNumber();
			requestedVersion = marketplaceVersion.getName();
			versionNumberMessage = " Version number was " + marketplaceVersion.getVersionNumber() + ".";
			extraDiagnosticMessage = "Version to install from Marketplace is " + requestedVersion + ". ";
			if (client.getVerbose())
			{
				client.getOut().println(extraDiagnosticMessage);
				// Clear this out so it isn't repeated later.
				extraDiagnosticMessage = "";
			}
		}
		// There seems to be a bug where only some installs return an error if you try to install an add-on that is already installed using an earlier version.
		// To handle this we check the original version of the add-on against the completed version after install, so we can throw an error.
		boolean confirmInstalledVersion = !simulate && !client.isCloud() && wait && StringUtils.isNotBlank(requestedVersion);
		// Confirmation needs a real, waited, non-Cloud install of a Marketplace version, plus an
		// app already installed; a fresh install is not checked. After uninstall-first the cache
		// was cleared, so this lookup sees the post-uninstall state.
		if (confirmInstalledVersion)
		{
			RemoteAddon alreadyInstalledAddon = getRemoteAddon(addon, false);
			confirmInstalledVersion = alreadyInstalledAddon != null;
			if (confirmInstalledVersion)
			{
				extraDiagnosticMessage += "App " + alreadyInstalledAddon.getKey() + " currently installed at version " + alreadyInstalledAddon.getVersion() + ".";
				if (client.getVerbose())
				{
					client.getOut().println(extraDiagnosticMessage);
					// Clear this out so it isn't repeated later.
					extraDiagnosticMessage = "";
				}
			}
		}

		File addonFile = null;
		boolean useUrl = StringUtils.isNotBlank(url);
		// Download the URL and reset the param effectively converting the URL param into a file param.
		if (useUrl && client.hasOption("download"))
		{
			try
			{
				// The temporary file always gets a .jar suffix, whatever the artifact type, and is
				// removed when the JVM exits. Clearing useUrl below sends it as a file upload
				// instead of a URI.
				addonFile = File.createTempFile("install", ".jar");
				addonFile.deleteOnExit();
				FileUtils.copyURLToFile(new URL(url), addonFile);
				if (client.getVerbose())
				{
					client.getOut().println("downloaded addon to temp file: " + addonFile.getAbsolutePath());
					client.getOut().println("file size: " + addonFile.length());
				}
				useUrl = false;
			}
			catch (IOException exception)
			{
				// Some IOExceptions carry no message, so toString is used for those.
				throw new ClientException("Error downloading file from url: " + (exception.getMessage() == null ? exception.toString() : exception.getMessage()));
			}
		}
		if (!useUrl && addonFile == null)
		{
			// "@default" can also arrive with the file prefix prepended, hence the endsWith test
			// when a prefix is set.
			if (fileIsDefault || (StringUtils.isNotBlank(client.getFilePrefix()) && StringUtils.endsWithIgnoreCase(file, "@default")))
			{
				addonFile = new File(findObrOrJarInTarget());
				client.getOut().println("Installing from " + addonFile.getAbsolutePath() + ".");
			}
			else
			{
				addonFile = new File(file);
			}
		}

		// URLs built from Marketplace data are not verified.
		if (useUrl && !useMarketplace)
		{	CliUtils.verifyUrl(url);
		}
		responseJson = makeInstallRequest(useUrl, url, addonFile, extraDiagnosticMessage, simulate);

		// An install changes the installed set, so later lookups, including confirmation, must
		// re-read it.
		resetCache();

		String message = simulate ? "Simulate. " : "";
		String versionMessage = "";
		String installedVersion = "";
		if (wait)
		{
			RemoteAddon remoteAddon = null;
			if (!simulate)
			{
				remoteAddon = waitForInstallToComplete(JsonUtils.getString(responseJson, "links", "self"), extraDiagnosticMessage, useUrl);
			}
			// In simulate mode, or when polling gave no app object, success is reported without a
			// version.
			if (remoteAddon == null)
			{
				message += "App installed." + versionNumberMessage + (confirmInstalledVersion ? " Not enough information was returned for the installation to be independently confirmed." : "");
			}
			else
			{
				installedVersion = remoteAddon.getVersion();
				versionMessage = " with version " + installedVersion;
				message += "App " + CliUtils.quoteString(remoteAddon.getName()) + " installed" + versionMessage + "." + versionNumberMessage + " App key is " + remoteAddon.getKey() + ".";
				// Save in map for possible later use.
				client.getReplaceMap().put("app", remoteAddon.getKey());
				client.getReplaceMap().put("appName", remoteAddon.getName());
				client.getReplaceMap().put("appVersion", installedVersion);
			}
			if (confirmInstalledVersion)
			{
				// Falls back to the given identifier when polling returned no app.
				confirmInstalledVersion(remoteAddon == null ? addon : remoteAddon.getKey(), requestedVersion, versionMessage, versionNumberMessage);
			}
		}
		else
		{
			message += "Installation started for app " + addon + "." + versionNumberMessage;
		}
		return message;
	}

	/**
	 * Make install request.
	 *
	 * @param useUrl			Using URL
	 * @param url			URL
	 * @param addonFile		File
	 * @param extraDiagnosticMessage	Extra diagnostic message
	 * @param simulate		Simulation flag
	 * @return			JSon response
	 * @throws ClientException	on bad request
	 * @throws RemoteRestException	on remote request failure
	 */
	protected JSONObject makeInstallRequest(final boolean useUrl,
			final String url,
			final File addonFile,
			final String extraDiagnosticMessage,
			final boolean simulate) throws RemoteRestException, ClientException
	{
		DefaultRequestHelper helper = client.getRequestHelper();
		JSONObject responseJson = null;
		int maxAttempts = CliUtils.getInteger(client.getOptionValue("maxAttempts"), 8);
		int waitTime = 15000;
		// This loop retries only when RemoteDisallowedException is caught; any other exception
		// ends the install at once. With the default of 8 attempts and 15000 ms between them, a
		// persistent rejection sleeps up to 7 × 15 s = 105 s before the last attempt rethrows. A
		// simulated run leaves responseJson null and leaves after one pass via the break below.
		for (int i=0; i<maxAttempts && responseJson==null; i++)
		{
			if (i > 0)
			{
				// We'll only get here if we're in the middle of a retry.
				client.getOut().println("UPM reported a problem (403) that may be temporary. Retrying. One possible reason for a 403 error is that it is busy with another request.");
				CliUtils.sleep(waitTime);
			}
			try
			{
				if (useUrl)
				{
					JSONObject json = new JSONObject();
					json.put("pluginUri", url);
					if (!simulate)
					{
						helper.setRequestType(RequestType.POST);
						helper.setContentType(RequestContentType.UPM_INSTALL_URI);
						helper.setPostData(json);
						helper.setParameters(getStandardParameters());
						helper.setUseAuthorization(true);
						helper.makeRequest("/");
						responseJson = helper.getResponseJsonLegacy();
						checkInstallResponse(responseJson, extraDiagnosticMessage, useUrl);
					}
				}
				else
				{
					if (!simulate)
					{
						// The file upload bypasses the helper's request path, so the standard
						// parameters, including the token, go into the query string here.
						responseJson = installAddonFromFile(helper.getService() + "/" + getStandardParametersAsString(), addonFile, null);
						checkInstallResponse(responseJson, null, false);
					}
				}
			}
			catch (RemoteDisallowedException exception)
			{
				// Token may have been invalidated - e.g., by parallel code using UPM. This could theoretically be caused by other client actions, e.g., adding a license.
				if (i >= maxAttempts - 1)
				{	throw exception;	// This probably will catch the token as the reported problem.
				}
				// Clearing the token and cache and then re-reading the installed list gets a fresh
				// token. The next getStandardParameters call in the retry then sends it.
				resetAccess();
				initialize();
			}
			if (simulate)
			{	break;
			}
		}
		return responseJson;
	}

	/**
	 * Confirm that the specified add-on is installed and that the version matches the expected version. Throw an exception if a problem occurs.
	 *
	 * @param addon			Add-on to check
	 * @param requestedVersion		Expected version
	 * @param versionMessage		Message to add if version does not match
	 * @param versionNumberMessage		Message to add when referring to version using version number
	 * @throws ClientException	on bad request
	 * @throws RemoteRestException	on remote request failure
	 */
	protected void confirmInstalledVersion(final String addon, final String requestedVersion,
		final String versionMessage, final String versionNumberMessage) throws ClientException, RemoteRestException
	{
		String errorMessage = null;
		RemoteAddon remoteAddon = getRemoteAddon(addon, false);
		if (remoteAddon == null)
		{
			errorMessage = "Unable to verify app " + CliUtils.quoteString(addon) + " was installed successfully" + versionMessage + "." + versionNumberMessage;
		}
		else
		{
			// This is an exact string comparison. Any difference is treated as a failed install,
			// most often a refused downgrade.
			if (!remoteAddon.getVersion().equals(requestedVersion))
			{
				errorMessage = "Install attempt was not successful for app " + CliUtils.quoteString(addon) + ". Reported version "  + CliUtils.quoteString(remoteAddon.getVersion()) + " differs from requested version " + CliUtils.quoteString(requestedVersion) + ". "
						+ "Likely cause is because UPM does not downgrade apps. You must uninstall first to downgrade an app.";
			}
		}
		if (errorMessage != null)
		{
			throw new ClientException(errorMessage);
		}
	}

	/**
	 * Find .obr or .jar file in build artifact directory. Build artifact directory might be "target" for Maven, or "build/libs" for Gradle.
	 *
	 * @return			File name with full path
	 * @throws ClientException	on unable to find file
	 */
	protected String findObrOrJarInTarget() throws ClientException
	{
		// The search order is ./target, then ./build/libs, and .obr wins over .jar within a
		// directory. Nothing sorts the result, so with several candidates the first one the file
		// system lists is chosen.
		Collection<File> fileList = getArtifactFileList("./target");
		if (fileList.isEmpty())
		{
			fileList = getArtifactFileList("./build/libs");
			if (fileList.isEmpty())
			{
				throw new ClientException("Unable to locate obr or jar file in standard Maven (target) or Gradle (build/libs) directories.");
			}
		}
		File file = fileList.iterator().next();
		return file.getAbsolutePath();
	}

	/**
	 * Get list of OBRs or jars from provided build artifact directory.
	 * @param directoryName		Absolute or relative (to current directory) name of directory to search
	 * @return			Collection of matching files, possibly empty
	 * @throws ClientException	on client errors
	 */
	protected Collection<File> getArtifactFileList(final String directoryName) throws ClientException
	{
		// Prefer the indicated directory, but try build/libs if the first directory isn't found.
		File directory = new File(CliUtils.constructFileNameWithPrefix(client.getFilePrefix(), directoryName));
		// A missing directory falls back to build/libs. For ./target this already covers Gradle,
		// so the second call in findObrOrJarInTarget scans the same place again.
		if (!directory.exists())
		{
			directory = new File(CliUtils.constructFileNameWithPrefix(client.getFilePrefix(), "./build/libs"));
		}
		// If .obr file in build artifact directory, use it.
		Collection<File> fileList = filesMatching(directory, Pattern.compile("(.+\\.obr)"), false);
		if (client.getDebug())
		{
			client.getOut().println("directory: " + directory.getAbsolutePath());
			client.getOut().println("file list: " + fileList);
		}
		// The jar lookbehind drops Gradle source jars: "app-1.0-sources.jar" is excluded and
		// "app-1.0.jar" is kept. Neither search is recursive.
		if (fileList.isEmpty())
		{
			// If .jar file in build artifact directory, use it.  Do not include sources (Gradle) file.
			fileList = filesMatching(directory, Pattern.compile("(.+(?<!-sources)\\.jar)"), false);
			if (client.getDebug())
			{
				client.getOut().println("directory: " + directory.getAbsolutePath());
				client.getOut().println("file list: " + fileList);
			}
		}
		return fileList;
	}

	/**
	 * Find addon key from atlassian-plugin.xml or atlassian-connect.json, looking in target, build and the current directory.
	 *
	 * @param connect		Obtain Connect key using atlassian-connect.json
	 * @return			Add-on key or null (if not found)
	 * @throws ClientException	on client errors
	 */
	protected String findAddonKeyFromAtlassianFile(final boolean connect) throws ClientException
	{
		String addonKey = null;
		// The file name is used as a regex and must match a whole file name; its unescaped dot
		// also matches any character.
		Pattern pattern = Pattern.compile(connect ? CONNECT_ATLASSIAN_FILE : SERVER_ATLASSIAN_FILE);
		// Start in target to cause builds to run faster.
		File directory = new File(CliUtils.constructFileNameWithPrefix(client.getFilePrefix(), "./target"));
		// The search is recursive, so nested build output counts. Which file supplies the key
		// below depends on listing order.
		Collection<File> fileList = filesMatching(directory, pattern, true);
		if (client.getDebug())
		{
			client.getOut().println("directory: " + directory.getAbsolutePath());
			client.getOut().println("file list: " + fileList);
		}
		// Do not assume target (Maven). Try build (Gradle) if not found..
		if (fileList.isEmpty())
		{
			directory = new File(CliUtils.constructFileNameWithPrefix(client.getFilePrefix(), "./build"));
			fileList = filesMatching(directory, pattern, true);
			if (client.getDebug())
			{
				client.getOut().println("directory: " + directory.getAbsolutePath());
				client.getOut().println("file list: " + fileList);
			}
		}
		// Try looking for plugin key in current directory.
		if (fileList.isEmpty())
		{
			// Searching "." recursively can cover the whole project tree, which is why it is tried
			// last.
			directory = new File(CliUtils.constructFileNameWithPrefix(client.getFilePrefix(), "."));
			fileList = filesMatching(directory, pattern, true);
			if (client.getDebug())
			{
				client.getOut().println("directory: " + directory.getAbsolutePath());
				client.getOut().println("file list: " + fileList);
			}
		}
		if (!fileList.isEmpty())
		{
			Pattern keyPattern = Pattern.compile(connect ? CONNECT_KEY_REGEX : SERVER_KEY_REGEX);
			for (File file : fileList)
			{
				addonKey = matchFromFile(file, keyPattern);
				if (addonKey != null)
				{	break;
				}
			}
		}
		return addonKey;
	}

		/**
		 * Use match string to find information in content of specified file.
		 *
		 * @param file			File path and name
		 * @param pattern		Regular expression match pattern, using parentheses to group the value to get
		 * @return			Matching string or null
		 * @throws ClientException	on client errors
		 */
		protected String matchFromFile(final File file, final Pattern pattern) throws ClientException
		{
			String string = FileUtilities.getFileAsString(file, client.getString("encoding"));
			Matcher matcher = pattern.matcher(string);
			if (matcher.find())
			{
				return matcher.group(1);
			}
			return null;
		}

	/**
	 * Get a list of files in the specified directory that match the provided pattern using regular expression parsing.
	 * <p>
	 * Requires org.apache.commons.io.FileUtils
	 * <p>
	 * Removes the need for things like this:<br>
	 * <pre>
	 * for (File file : d.listFiles())
	 * {
	 * 	if (file.getName().matches("regex")) {}
	 * }
	 * </pre>
	 *
	 * @param directory		Directory to scan
	 * @param pattern		Pattern specifying files to find
	 * @param recursive		Whether to search subdirectories
	 * @return			Collection of files
	 */
    public static Collection<File> filesMatching(final File directory, final Pattern pattern, final boolean recursive)
    {
    	if (directory.exists() && directory.isDirectory())
    	{
	        // commons-io calls accept(File) for each file. TrueFileFilter as the directory filter
	        // descends into all subdirectories, while null limits the search to the top directory.
	        return FileUtils.listFiles(directory, new IOFileFilter()
	        {
		        @Override
		        public boolean accept(final File file)
		        {
		            return !file.isDirectory() && pattern.matcher(file.getName()).matches();
		        }
		
		        @Override
		        public boolean accept(final File directory, final String name)
		        {
		            return false;
		        }
		    }, recursive ? TrueFileFilter.INSTANCE : null);
    	}
    	else
    	{
    		// A missing or non-directory path gives an empty list rather than an error. Callers
    		// test isEmpty to move on to the next location.
    		return new ArrayList<>();
    	}
    }

	/**
	 * Poll server until install finishes, checking up to LOOP_MAX times every INTERVAL_SLEEP milliseconds.
	 * <p>
	 * Polling is only done if the pending link is not null and contains the pending indicator.
	 * 
	 * @param pendingLink			Link to call to get status of pending install
	 * @param extraDiagnosticMessage	Extra messages to provide detail when needed
	 * @param usingUrl			Flag indicating install is using URL, which has different error handling
	 * @return			RemoteAddon in latest state or null
	 * @throws ClientException	on bad request
	 * @throws RemoteRestException	on remote request failure
	 */
	protected RemoteAddon waitForInstallToComplete(final String pendingLink, final String extraDiagnosticMessage, final boolean usingUrl) throws ClientException, RemoteRestException
	{
		String URL_INDICATOR = "/pending";
		RemoteAddon remoteAddon = null;
		boolean quiet = client.getJsapResult().userSpecified("quiet");

		// Without a pending link there is nothing to poll and null is returned. installAddon then
		// reports success without a version.
		if (pendingLink != null && pendingLink.contains(URL_INDICATOR))
		{
			// Wait for pending to complete, but if it doesn't happen along the way, then finish work normally (not with an error process).
			boolean done = false;
			if (!quiet)
			{   client.getOut().print("Waiting for install to complete ");
			}

			try
			{
				// When done URL becomes the root endpoint, which does not have the word pending in it.
				for (int i = 0; i< LOOP_MAX; i++)
				{
					// pendingLink is not reassigned in the loop, so only done ends it early. If
					// LOOP_MAX is reached, the method returns null rather than failing.
					if (done || pendingLink == null || !pendingLink.contains(URL_INDICATOR))
					{	break;
					}

					CliUtils.sleep(INTERVAL_SLEEP);
					if (!quiet)
					{	client.getOut().print(".");
					}
					DefaultRequestHelper helper = client.getRequestHelper();
					// The request path is cut to start at "/pending", so ".../pending/42" becomes
					// "/pending/42", relative to the helper's service base.
					helper.makeRequest(pendingLink.substring(pendingLink.indexOf(URL_INDICATOR)));
					// Only mark done if we see that the URL is no longer the pending indicator.
					done = !helper.getResponseUrl().toString().contains(URL_INDICATOR);
					if (done)
					{
						remoteAddon = new RemoteAddon(helper.getResponseJsonLegacy());
					}
					if (!done)
					{
						// While still pending, the status JSON is checked for errors. A
						// status.done of "true" also ends the loop but leaves remoteAddon null, so
						// the caller reports the install without a version.
						JSONObject responseJson = helper.getResponseJsonLegacy();
						checkInstallResponse(responseJson, extraDiagnosticMessage, usingUrl);
						// Use done tag to see whether installation is done.
						done = "true".equals(JsonUtils.getString(responseJson, "status", "done"));
					}
				}
			}
			finally
			{
				// Complete message if necessary.
				if (!quiet)
				{	client.getOut().println("");
				}
			}
		}
		return remoteAddon;
	}

	/**
	 * Look for install errors in pending response and throw exception with detail message if an unexpected status or subCode is returned.
	 *
	 * @param responseJson			Server response from status request
	 * @param extraDiagnosticMessage	Extra messages to provide detail when needed
	 * @param usingUrl			Flag indicating install is using URL, which has different error handling
	 * @throws ClientException	on invalid status
	 * @throws RemoteRestException	on REST errors
	 */
	protected void checkInstallResponse(final JSONObject responseJson, final String extraDiagnosticMessage, final boolean usingUrl) throws RemoteRestException, ClientException
	{
		if (client.getDebug())
		{
			String done = JsonUtils.getString(responseJson, "status", "done");
			client.getOut().println("Are we done? " + done);
		}
		// Precedence is an explicit errorMessage, then any subCode, then a statusCode other than
		// the string "200". A response without these fields passes.
		String errorMessage = JsonUtils.getStringOrNull(responseJson, "status", "errorMessage");
		if (errorMessage == null)
		{
			String subCode = JsonUtils.getStringOrNull(responseJson, "status", "subCode");
			if (subCode != null)
			{
				errorMessage = "UPM reported an error: " + subCode + ".";
			}
			else
			{
				String statusCode = JsonUtils.getStringOrNull(responseJson, "status", "statusCode");
				if (statusCode != null && !statusCode.equals("200"))
				{
					errorMessage = "UPM reported an unexpected status: " + statusCode + ".";
				}
			}
		}
		if (errorMessage != null)
		{
			// This ends the line of progress dots printed while polling.
			if (!client.getJsapResult().userSpecified("quiet"))
			{	client.getOut().println("");
			}
			if (StringUtils.isNotBlank(extraDiagnosticMessage))
			{
				client.getOut().println(extraDiagnosticMessage);
			}
			if (usingUrl)
			{
				// The hint is added only when UPM's own text contains this phrase.
				if (errorMessage.contains("Check that the file is valid"))
				{
					errorMessage += "\nMake sure you are accessing a public url or you have provided basic authentication parameters that allow access.";
					errorMessage += "\nFor example, Bamboo requires ?os_authType=basic&os_username=***&os_password=***.";
				}
				if (!client.hasOption("download"))
				{
					errorMessage += "\nConsidering using '--options download' on your action to avoid a UPM problem directly accessing URL streams from Confluence or some other applications.";
				}
			}
			throw new ClientException(errorMessage);
		}
	}

	/**
	 * Uninstall an add-on.
	 *
	 * @param addon		Add-on identification (key or name), or @default to find the key from the project files
	 * @param doContinue	Whether to continue without error if add-on is not found
	 * @return			User-readable success message
	 * @throws ClientException	on missing add-on
	 * @throws RemoteRestException	on REST errors
	 */
	public String uninstallAddon(final String addon, final boolean doContinue) throws ClientException, RemoteRestException
	{
		String foundAddon = addon;
		// The "@default" test ignores case. The Server descriptor is tried before the Connect one.
		if (addon.equalsIgnoreCase("@default"))
		{
			// Normally the add-on key is in atlassian-plugin.xml file for Server or Data Center, but it might be atlassian-connect.json for Cloud, which is why code checks both here.
			foundAddon = findAddonKeyFromAtlassianFile(false);
			if (foundAddon == null)
			{
				foundAddon = findAddonKeyFromAtlassianFile(true);
			}
			if (foundAddon == null)
			{
				throw new ClientException("Unable to find an addon key.");
			}
		}
		RemoteAddon remoteAddon = getRemoteAddon(foundAddon, !doContinue);
		String message;
		if (remoteAddon == null)
		{
			// The word "Ignore" in this message matters outside this method. installAddon looks
			// for it to skip its post-uninstall delay, so keep it if the wording changes.
			message = "App " + CliUtils.quoteString(foundAddon) + " not found. Ignore.";
		}
		else
		{
			DefaultRequestHelper helper = client.getRequestHelper();
			helper.setRequestType(RequestType.DELETE);
			helper.setContentType(RequestContentType.UPM_PLUGIN);
			helper.setParameters(getStandardParameters());
			helper.makeRequest("/" + remoteAddon.getKey() + "-key");
			message = "App " + remoteAddon.getKey() + " uninstalled.";
			// If we have cached values, expire them because we have probably removed the requested add-on.
			resetCache();
		}
		return message;
	}

	/**
	 * Install an add-on from its .obr file.
	 *
	 * @param request		UPM REST endpoint, with token parameter pre-appended
	 * @param file		File name and path
	 * @param parameters		Parameters to add to request
	 * @return			Map representing response data
	 * @throws ClientException	on server problems
	 * @throws RemoteRestException	on bad request
	 */
	protected JSONObject installAddonFromFile(final String request,
		final File file,
		final Map<String, String> parameters) throws ClientException, RemoteRestException
	{
		String responseData = "";
		// The whole artifact is read into memory before sending.
		HttpEntity entity = HttpUtilities.getPostDataEntity("plugin", FileUtilities.getFileAsBytes(file), ContentType.DEFAULT_BINARY, file.getName(), null, client);
		// This request does not go through the request helper, so Basic authorization is built
		// here. getBytes uses the platform default charset for any non-ASCII user or password
		// characters.
		String basic = client.getUser() + ":" + client.getPasswordNoException();
		// ASCII string is required
		String basicEncoding = new String(Base64.encodeBase64(basic.getBytes()));
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpPost httpRequest = new HttpPost(client.getServer() + request);
		// Tells the Atlassian application to skip its XSRF token check for this multipart POST.
		httpRequest.setHeader("X-Atlassian-Token", "no-check");
		httpRequest.setHeader("Authorization", "Basic " + basicEncoding);
		httpRequest.setEntity(entity);
		if (client.getVerbose())
		{	client.getOut().println("request: " + httpRequest.getRequestLine());
		}
		CloseableHttpResponse response = null;
		DefaultRequestHelper helper = client.getRequestHelper();
		try
		{
			response = httpClient.execute(httpRequest);
			int responseCode = response.getStatusLine().getStatusCode();
			// Responses of 400 and above go to the helper's handler; only success bodies are read.
			if (responseCode >= 400)
			{
				helper.handleBadResponseCode(responseCode, RequestType.POST, request, false);
			}
			else
			{
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// toString decodes the body with the platform default charset.
				response.getEntity().writeTo(new PrintStream(outputStream));
				responseData = outputStream.toString();
				if (client.getDebug())
				{	client.getOut().println("\nresponse: " + responseData);
				}
			}
		}
		catch (IOException exception)
		{
			if (client.getDebug())
			{	exception.printStackTrace();
			}
			throw new ClientException("Invalid request: " + CliUtils.hidePassword(exception.toString()));
		}
		finally
		{
			// Close failures are ignored so they cannot replace the result or an exception already
			// thrown.
			try
			{
				if (response != null)
				{
					response.close();
				}
			}
			catch (IOException exception)
			{	;
			}
			try
			{
				if (httpClient != null)
				{
					httpClient.close();
				}
			}
			catch (IOException exception)
			{	;
			}
		}
		return JsonUtils.getJson(responseData);
	}

	/**
	 * Get formatted list of add-ons matching filter parameters.
	 *
	 * @param includeDisabled	Whether the returned list should include disabled add-ons
	 * @param includeSystem		Whether the returned list might include system (non-user-installed) add-ons
	 * @param limit			Maximum number of add-ons to return
	 * @param pattern		Regular expression pattern providing flexible matching
	 * @param outputFormat		Used to indicate whether to include license information
	 * @return			String representation of add-on list
	 * @throws ClientException	on client errors
	 * @throws RemoteRestException	on REST errors
	 */
	public String getAddonList(final boolean includeDisabled, final boolean includeSystem, final int limit, final Pattern pattern, final int outputFormat) throws ClientException, RemoteRestException
	{
		// Latest versions from Marketplace are only needed for output format 999.
		boolean needLatestVersions = outputFormat == 999;
		List<RemoteAddon> list = getRemoteAddonList(includeDisabled, includeSystem, limit, pattern, needLatestVersions);
		StringBuilder builder = new StringBuilder();
		// When appending to an existing file, the header is left out so it appears only once.
		if (!client.isExistingFileWithAppend())
		{
			RemoteAddon.appendCsvHeader(builder);
			if (outputFormat > 1)
			{
				builder.append(",");
				RemoteLicense.appendCsvHeader(builder);
				if (outputFormat == 999)
				{
					// These three columns exist only outside Cloud; rows add them under the same
					// condition below.
					if (!client.isCloud())
					{
						builder.append(",\"Application Version\",\"Marketplace Latest Compatible Version\",\"Marketplace Latest Version\"");
					}
				}
			}
			builder.append("\n");
		}
		for (RemoteAddon entry : list)
		{
			entry.appendCsv(builder);
			// Rows get license columns under the same outputFormat test as the header, filled with
			// empty fields when an app has no license.
			if (outputFormat > 1)
			{
				if (entry.usesLicensing())
				{
					addLicenseDetails(entry);
					if (entry.getLicense() != null)
					{
						builder.append(",");
						entry.getLicense().appendCsv(builder, client.getDateFormatHelper());
					}
					else
					{
						RemoteLicense.appendCsvEmpty(builder);
					}
				}
				else
				{
					RemoteLicense.appendCsvEmpty(builder);
				}
				// Every row must supply three cells here: the application version, then either two
				// Marketplace values or two empty fields.
				if (needLatestVersions && !client.isCloud())
				{
					builder.append(',');
					CliUtils.appendDoubleQuoteString(builder, client.getApplicationVersion());
					// Wait to get marketplace details until we absolutely have to, so we don't spend a long time getting unneeded marketplace data.
					client.addMarketplaceAddonDetails(entry);
					if (entry.getMarketplaceAddon() != null)
					{
						builder.append(',');
						RemoteVersion marketplaceVersion = client.getMarketplaceClient().getVersionHelper().getLatestCompatibleVersion(entry.getMarketplaceAddon(), client.getApplication(), client.getApplicationVersion(), client.getHosting());
						String name = marketplaceVersion == null ? null : marketplaceVersion.getName();
						CliUtils.appendDoubleQuoteStringWithComma(builder, name);
						marketplaceVersion = entry.getMarketplaceAddon().getLatestServerVersion();
						name = marketplaceVersion == null ? null : marketplaceVersion.getName();
						CliUtils.appendDoubleQuoteString(builder, name);
					}
					else
					{	CliUtils.appendEmptyFields(builder, 2);
					}
				}
			}
			builder.append("\n");
		}
		String message = list.size() + " apps in list";
		return client.standardFinishNew(message, list.size() > 0, builder);
	}

	/**
	 * Run actions from file using add-on data as inputs.
	 *
	 * @param includeDisabled	Whether the returned list should include disabled add-ons
	 * @param includeSystem		Whether the returned list might include system (non-user-installed) add-ons
	 * @param limit			Maximum number of add-ons to return
	 * @param pattern		Regular expression pattern providing flexible matching
	 * @return			Completion message
	 * @throws ClientException	on errors
	 * @throws RemoteRestException	on REST errors
	 */
	public String runFromAddonList(final boolean includeDisabled, final boolean includeSystem, final int limit, final Pattern pattern) throws ClientException, RemoteRestException
	{
		TrackingCounts tracking = new TrackingCounts();
		List<String> lineList = client.getRunFromLineList();
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean continueOnError = client.getJsapResult().userSpecified("continue");
		List<RemoteAddon> list = getRemoteAddonList(includeDisabled, includeSystem, limit, pattern, false);
		for (RemoteAddon entry : list)
		{
			// A failure stops the run before the next app unless "continue" was given; all lines
			// for the current app still run.
			if (!tracking.noBad() && !continueOnError)
			{
				break;
			}
			// The 'addon' data is for backward compatibility. App is more correct. Support both here.
			client.getReplaceMap().put("app", entry.getKey());
			client.getReplaceMap().put("appName", entry.getName());
			client.getReplaceMap().put("appVersion", entry.getVersion());
			// "addon" and "addonName" repeat "app" and "appName" so older action lines still
			// resolve.
			client.getReplaceMap().put("addon", entry.getKey());
			client.getReplaceMap().put("addonName", entry.getName());
			for (String line : lineList)
			{
				// Replacement runs again after updateLineWithCommon so variables brought in by the
				// common text are substituted too.
				line = client.findReplace(line);
				if (client.isActionLine(line, quiet))
				{
					line = client.updateLineWithCommon(line);
					if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
					{
						tracking.addGood();
					}
					else
					{
						tracking.addBad();
					}
				}
			}
		}
		return client.getRunActionCompletionMessage(tracking, quiet);
	}

	/**
	 * Get list of add-ons currently installed.
	 *
	 * @param includeDisabled		Include disabled add-ons
	 * @param includeSystem		Include system add-ons
	 * @param limit			Limit to this number of apps
	 * @param pattern		Include only apps matching this pattern
	 * @param needApplication	Only find application if data provided to caller needs it
	 * @return			List of add-ons currently installed
	 * @throws ClientException	on client errors
	 * @throws RemoteRestException	on REST errors
	 */
	protected List<RemoteAddon> getRemoteAddonList(final boolean includeDisabled,
		final boolean includeSystem,
		final int limit,
		final Pattern pattern,
		final boolean needApplication) throws ClientException, RemoteRestException
	{
		List<RemoteAddon> list = new ArrayList<>();
		// A limit of zero or less returns an empty list without requesting the installed app data.
		if (limit > 0)
		{
			JSONArray addonList = JsonUtils.getJsonArray(getAddonJson(), "plugins");
			for (Object object : addonList)
			{
				if (object instanceof JSONObject)
				{
					RemoteAddon addon = new RemoteAddon((JSONObject)object);
					// We have to get application before trying to add version information, so set app here.
					if (needApplication)
					{
						// This runs for every entry before filtering. With needApplication set,
						// the application is also set from apps that are later excluded.
						client.setApplication(addon);
					}
					// Enabled apps always pass the first test; disabled ones pass only with
					// includeDisabled. User-installed apps always pass the second test, system
					// ones only with includeSystem. UPM itself is kept even when includeSystem is
					// false.
					if ((addon.isEnabled() || (includeDisabled && !addon.isEnabled()))
							&& (addon.isUserInstalled()
							|| (includeSystem && !addon.isUserInstalled())
							|| addon.getKey().equals(ADDON_KEY_UPM)))
					{
						// matches() requires the pattern to cover the whole name or key, not just
						// part of it. A null pattern keeps every app.
						if (pattern == null
								|| pattern.matcher(addon.getName()).matches()
								|| pattern.matcher(addon.getKey()).matches())
						{
							list.add(addon);
						}
					}
				}
				// The check runs after every array element, so the scan stops as soon as the list
				// holds limit entries. getRemoteAddon passes 1 and so gets the first match in
				// server order.
				if (list.size() >= limit)
				{
					break;
				}
			}
		}
		return list;
	}

	/**
	 * Get license information by add-on key.
	 *
	 * @param addon		Add-on key
	 * @return			RemoteLicense for the specified add-on
	 * @throws ClientException	on missing add-on or other license/add-on problems
	 * @throws RemoteRestException	on REST errors
	 */
	public RemoteLicense getLicense(final String addon) throws ClientException, RemoteRestException
	{
		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setParameters(getStandardParameters());
		// Takes the app key as given, with no lookup of installed apps.
		helper.makeRequest("/" + addon + "-key/license");
		return new RemoteLicense(helper.getResponseJsonLegacy(), false);
	}

	/**
	 * Get the readable license status message for this instance (Cloud only). The message will indicate if a problem occurred.
	 * @param addonKey	Add-on identification key
	 * @param doTesting	Should do additional testing, including settings
	 * @return		Message about status
	 */
	public String getCloudLicenseMessage(String addonKey, final boolean doTesting)
	{
		long startTime = 0;
		if (doTesting)
		{
			// Encourage client to display debug information when testing.
			client.setVerbose(true);
			// The startTime is only used for testing.
			startTime = System.currentTimeMillis();
			// The licenseTest option replaces the key only while testing.
			String key = client.getOptionValue("licenseTest");
			if (StringUtils.isNotBlank(key))
			{	addonKey = key;
			}
		}
		String message;
		try
		{
			RemoteLicense license = getLicense(addonKey);
			message = license.getLicenseMessage(client.getDateFormatHelper());
			// If the add-on has 5 users or fewer, add to the message that they can use the add-on regardless of the indicated license status.
			if (!license.isValid() && license.isLicenseAvailable() && license.getMaximumNumberOfUsers() != null && license.getMaximumNumberOfUsers() <= 5)
			{
				message += " However, access is allowed for instances with 5 users or less.";
			}
		}
		catch (RemoteNotAuthorizedException exception)
		{
			message = "Not available. Reason: Administrator access is required to get license information.";
		}
		catch (ClientException exception)
		{
			// If we get here then the license status is unknown; present this as not having the connector.
			// Expose the exception when debugging is on, tacked on at the end.
			message = "Instance does not have an enabled Example Vendor Apps - CLI Connector. " + (client.getDebug() ? exception.toString() : "");
		}
		catch (Exception exception)
		{
			message = getUnexpectedExceptionMessage(exception, client.getDebug());
		}
		if (doTesting)
		{
			client.getOut().println("\nCloud license checked with elapsed time: " + (System.currentTimeMillis() - startTime)  + ", message: " + message);
		}
		return message;
	}

	/**
	 * Construct the default message to present to the user when we get unexpected exceptions when trying to verify license state of a Cloud app.
	 *
	 * @param exception	Unexpected exception
	 * @param debug		Debug is on - Expose error detail
	 * @return		Readable message
	 */
	protected String getUnexpectedExceptionMessage(final Exception exception, final boolean debug)
	{
		return DefaultRemoteClient.getDefaultCloudLicenseMessage() + " Error accessing license." + (debug ? " Ignore license problem: " + exception.toString() : "");
	}
}
