/*
 * Implements a command-line client that turns one action name into REST work against a
 * plugin-management service found under a fixed service path. main builds a client and hands the
 * arguments to doWork. For each action, handleRequest resolves the name to the Action enum, checks
 * for a server and credentials, and passes the parsed options to the add-on helper or the run
 * helper. Several collaborators are built on first use and then kept: the add-on helper, the
 * authentication helper, an anonymous MarketplaceClient and a delegated client for the host
 * application. The host application comes either from an explicit name or from an add-on's
 * marketplace details. The delegated client supplies a server version that is cached for
 * compatibility checks.
 */
package com.galdalin.upm.cli;

import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteAddon;
import com.galdalin.upm.cli.helpers.AddonHelper;
import com.galdalin.upm.cli.helpers.AuthenticationHelper;
import com.galdalin.upm.cli.helpers.RequestHelper;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.objects.ActionHelp;

/** UPM command line client.
 * <pre>
 * Entry point:
 * - main() - main entry point from command line
 * - doWork() - main worker
 * - handleRequest() - main handler for job functions
 * - getAuthenticationHelper() -  handle authentication/authorization
</pre> */
//--------------------------------------------------------------------------------------------------------------------
public class UpmClient extends DefaultRemoteClient {
    //Strings - used
    static final String DEFAULT_SERVICE = "/rest/plugins/1.0";

    //Objects

    protected AuthenticationHelper authenticationHelper;
    /**
     * Created on the first getAddonHelper call and reused for the life of this client, so any
     * state the helper keeps carries across actions.
     */
    protected AddonHelper addonHelper;
    /**
     * Built lazily by getMarketplaceClient; it shares this client's parsed arguments but uses the
     * user name anonymous.
     */
    protected MarketplaceClient marketplaceClient;
    /**
     * Delegated client for the host application, resolved from the application name by
     * getApplicationClient(String) and then cached.
     */
    protected DefaultRemoteClient applicationClient;

    //Attributes

    protected String upmToken;
    /**
     * Assigned directly by setApplication(String), or by setApplication(RemoteAddon) only while it
     * is still null.
     */
    protected String application; // server application of the app, used to pick a delegated application client
    /**
     * Once non-null, getApplicationVersion returns this value without contacting the server again.
     */
    protected String applicationVersion; // used for compatibility checks if results are not available to compare


    //Constructor, Getters/Setters
    //---------------------------------------------------------------------------------------------

    public UpmClient(Base base) {
        // The shared Base goes to DefaultRemoteClient; child clients from getNewClient reuse the
        // same Base.
        super(base);
    }

    /** Get new RequestHelper */
    @Override
    public RequestHelper getRequestHelper() {
        // A fresh helper is built on every call, unlike the add-on and authentication helpers,
        // which are cached in fields.
        return new RequestHelper(this);
    }

    public String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;
    }

    /**
     * The parsed JSAP result is handed over so the nested client reads the same options as this
     * one. Its user is set to anonymous instead of this client's user.
     */
    public MarketplaceClient getMarketplaceClient() {
        if (marketplaceClient == null) {
            marketplaceClient = new MarketplaceClient(getBase());
            marketplaceClient.setJsapResult(getJsapResult());
            marketplaceClient.setUser("anonymous");
        }
        return marketplaceClient;
    }

    public DefaultRemoteClient getApplicationClient() throws ClientException, RemoteRestException {
        // Stays null until an application with a delegated client is known. Once built, it is kept
        // even if setApplication later names a different application.
        if (applicationClient == null && getApplication() != null) {
            applicationClient = getApplicationClient(getApplication());
            // The delegated client receives this client's settings through
            // setInfoForDelegatedClient before it is used.
            if (applicationClient != null) setInfoForDelegatedClient(applicationClient);
            // A delegated client with no server of its own inherits this client's server, so
            // version lookups go to the same instance.
            if (applicationClient != null && applicationClient.getServer() == null) applicationClient.setServer(getServer());
        }
        return applicationClient;
    }

    public AddonHelper getAddonHelper() {
        if (addonHelper == null) addonHelper = new AddonHelper(this);
        return addonHelper;
    }

    public String getUpmToken() {
        return upmToken;
    }

    public void setUpmToken(String upmToken) {
        this.upmToken = upmToken;
    }


    //Utilities
    //---------------------------------------------------------------------------------------------

    public static void main(final String [] args) {
        // With no arguments, the help output is shown instead of parsing an empty argument list.
        String [] myArgs = args;
        if (args == null || args.length == 0) {
            myArgs = new String [] {"--help"};
        }
        final UpmClient client = new UpmClient(new Base());
        // doWork parses the arguments and runs the action; its exit code becomes the process
        // status through System.exit, which ends the JVM.
        CliClient.ExitCode exitCode = client.doWork(myArgs);
        System.exit(exitCode.value());
    }

    // Overrides
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public AuthenticationHelper getAuthenticationHelper()  throws ClientException, RemoteRestException {
        // Resolved once per client; later calls return the cached helper.
        if (authenticationHelper == null) {
            // A child client whose parent is also a UpmClient reuses the parent's helper, so both
            // share one authentication state.
            if (parentClient instanceof UpmClient) {
                authenticationHelper = ((UpmClient) parentClient).getAuthenticationHelper();
            } else {
                authenticationHelper = new AuthenticationHelper(this);
            }
            // Only the anonymous user gets cookie handling, and only on this first lookup. This
            // also applies when the helper was borrowed from the parent.
            if ("anonymous".equals(getUser())) {
                authenticationHelper.handleCookies();
            }
        }
        return authenticationHelper;
    }

    /** Get new client */
    public CliClient getNewClient() {
        // The new client shares this Base, and cloneClient then copies this client's state into
        // it.
        UpmClient upmClient = new UpmClient(getBase());
        upmClient.cloneClient(this);
        return upmClient;
    }

    /**
     * Returns client name.
     */
    public String getClientName() {
        return "upm";
    }

    /**
     * Adds help for every supported action.
     */
    protected void addActionHelp(List<ActionHelp> list) {
        // Adds one help entry per enum value, in declaration order, so the listing follows the
        // enum order.
        for (Action action : Action.values()) {
            list.add(getActionHelp(action.toString()));
        }
    }

    /**
     * Returns ActionHelp instance for an action name.
     */
    protected ActionHelp getActionHelp(String action) {
        // The name is matched case-insensitively through toAction; for example, "getAppList"
        // resolves to GETAPPLIST.
        return getActionHelp(Action.toAction(action));
    }

    public boolean isValidAction(String action) {
        // Returns true for any enum name in any letter case, such as "enableApp" or "ENABLEAPP",
        // and false otherwise.
        return Action.toAction(action.toUpperCase()) != null;
    }

    /**
     * The Action is an internal list of supported actions.
     */
    protected enum Action {
        /**
         * Each constant is the upper-case form of a command name. The deprecated addon-named
         * constants share handlers with their app-named pairs.
         */
        GETCLIENTINFO,
        RUN, RUNIF, RUNFROMSQL, RUNFROMCSV, RUNFROMLIST, RUNFROMAPPLIST, RUNFROMADDONLIST, //deprecated runFromAddonList
        INSTALLAPP, UNINSTALLAPP, GETAPP, ENABLEAPP, DISABLEAPP, GETAPPLIST, // deprecated -addon variants follow
        INSTALLADDON, UNINSTALLADDON, GETADDON, ENABLEADDON, DISABLEADDON, GETADDONLIST,
        ADDLICENSE, ADDLICENSES, REMOVELICENSE;

        // convert a string into an internal Action
        private static Action toAction(String action) {
            // Returns null instead of throwing: an unknown name's IllegalArgumentException, and
            // the NullPointerException from toUpperCase on null input, are both caught.
            Action actionValue = null;
            try {
                actionValue = Action.valueOf(action.toUpperCase());
            } catch (Exception e) {
                // do nothing since actionValue is null
            }
            return actionValue;
        }

        // convert a string into an internal Action
        private static Action getActionWithException(String action) throws InvalidActionClientException {
            // Does the same lookup as toAction but fails loudly with the not-found message, so
            // callers never receive a null Action.
            try {
                return Action.valueOf(action.toUpperCase());
            } catch (Exception e) {
                throw new InvalidActionClientException(getActionNotFoundMessage(action));
            }
        }
    }

    //Action Handlers
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Handles UPM request using const values.
     *
     * @param action (String) = String version of corresponding UPM action.
     */
    @SuppressWarnings("deprecation")
    public String handleRequest(final String action) throws ClientException, RemoteRestException {
        // An unknown action throws here, before any server or credential check takes place.
        Action actionValue = Action.getActionWithException(action);

        //info doesn't have the same handling as other actions
        if (actionValue.equals(Action.GETCLIENTINFO)) {
            // Client information needs no server or credentials, so it returns before the
            // verification steps below.
            return getClientInfo();
        }

        //all other actions require setup before processing
        verifyRequiredServer();
        verifyRequiredTokenOrPassword();

        switch (actionValue) {
            //run
            case RUN:
                // Each run variant calls runFromSetUp before starting. The continue, quiet and
                // simulate switches are passed as presence flags.
                runFromSetUp();
                return getRunHelper().run(
                        jsapResult.userSpecified("continue"),
                        jsapResult.userSpecified("quiet"),
                        jsapResult.userSpecified("simulate"));

            case RUNIF:
                runFromSetUp();
                // value is a required option here; the regex pattern and the switches are passed
                // alongside it.
                return getRunHelper().runIf(
                        getRequiredString("value"),
                        getRegexPattern(),
                        jsapResult.userSpecified("continue"),
                        jsapResult.userSpecified("quiet"),
                        jsapResult.userSpecified("simulate"));

            case RUNFROMSQL:
                runFromSetUp();
                return getRunHelper().runFromSql(
                        getDatabaseParameters(),
                        jsapResult.userSpecified("continue"),
                        jsapResult.userSpecified("quiet"),
                        jsapResult.userSpecified("simulate"));

            case RUNFROMCSV:
                runFromSetUp();
                return getRunHelper().runFromCsv(
                        jsapResult.userSpecified("continue"),
                        jsapResult.userSpecified("quiet"),
                        jsapResult.userSpecified("simulate"));

            case RUNFROMLIST:
                runFromSetUp();
                return getRunHelper().runFromList(
                        jsapResult.userSpecified("continue"),
                        jsapResult.userSpecified("quiet"),
                        jsapResult.userSpecified("simulate"));

            case RUNFROMADDONLIST:
            // The deprecated runFromAddonList and runFromAppList share one handler. It goes to the
            // add-on helper, not the run helper, and uses the same include, limit and regex
            // filters as getAppList.
            case RUNFROMAPPLIST:
                runFromSetUp();
                return getAddonHelper().runFromAddonList(
                        jsapResult.userSpecified("includeDisabled"),
                        jsapResult.userSpecified("includeSystem"),
                        jsapResult.getInt("limit"),
                        getRegexPattern());

            //install
            case INSTALLADDON:
            case INSTALLAPP:
                // The names checked match the help text's requirement of url or file or app or
                // addon.
                verifyRequired("url", "file", "app", "addon");
                // version comes back as null when not given; the help text describes the default
                // chosen in that case. wait is a presence flag.
                return getAddonHelper().installAddon(getString("url"),
                        getFileParameter(),
                        getAppParameter(),
                        getStringOrNull("version"),
                        jsapResult.userSpecified("wait"));

            //uninstall
            case UNINSTALLADDON:
            case UNINSTALLAPP:
                // The continue switch is passed through with the required app key.
                return getAddonHelper().uninstallAddon(
                        getRequiredAppParameter(),
                        jsapResult.userSpecified("continue"));

            //App Info
            case GETADDON:
            case GETAPP:
                return getAddonHelper().getAddon(getRequiredAppParameter());

            //App Enabled
            case ENABLEADDON:
            case ENABLEAPP:
                // Enable and disable use the same helper method, differing only in the boolean:
                // true to enable, false to disable.
                return getAddonHelper().enableOrDisableAddon(getRequiredAppParameter(), true);

            case DISABLEADDON:
            case DISABLEAPP:
                return getAddonHelper().enableOrDisableAddon(getRequiredAppParameter(), false);

            //App List
            case GETADDONLIST:
            case GETAPPLIST:
                // outputFormat selects the listing detail; the help text names 1 for basic, 2 for
                // license and 999 for all.
                return getAddonHelper().getAddonList(jsapResult.userSpecified("includeDisabled"),
                        jsapResult.userSpecified("includeSystem"),
                        jsapResult.getInt("limit"),
                        getRegexPattern(),
                        jsapResult.getInt("outputFormat"));

            case ADDLICENSE:
                // A license can come inline from the license option or be read from a file named
                // by the file option.
                verifyRequired("license", "file");
                String addonKey = getRequiredAppParameter();
                String license = getString("license");
                // A null, empty or whitespace-only license option counts as absent, so the license
                // text is read from the file instead.
                if (StringUtils.isBlank(license)) {
                    // get license from file or stdin (-)
                    String fileName = getAddLicenseFileName(getFileParameter(), addonKey);
                    license = getFileAsString(fileName, getString("encoding"));
                }
                return getAddonHelper().addLicense(addonKey, license);
            case ADDLICENSES:
                // The file option is passed directly here; per the help text, it names a directory
                // of license files named after app keys.
                return getAddonHelper().addLicenses(getFileParameter());
            case REMOVELICENSE:
                return getAddonHelper().removeLicense(getRequiredAppParameter());
            default:
                // Every current enum value is either handled above or returned earlier, so this
                // empty result is reached only by a value added without a case.
                return "";
        }
    }

    /**
     * Returns ActionHelp instance.
     */
    @SuppressWarnings("deprecation")
    protected ActionHelp getActionHelp(final Action value) {
        // The run variants take their help from the run helper; every other action builds its own
        // entry. The longer constructor forms add further strings, such as the format list for
        // getAppList or the names app, appName and appVersion.
        switch (value) {
            case RUN:
                return getRunHelper().actionHelpForRun();

            case RUNIF:
                return getRunHelper().actionHelpForRunIf();

            case RUNFROMSQL:
                return getRunHelper().actionHelpForRunFromSql();

            case RUNFROMCSV:
                return getRunHelper().actionHelpForRunFromCsv();

            case RUNFROMLIST:
                return getRunHelper().actionHelpForRunFromList();

            case RUNFROMAPPLIST:
                // The displayed name is camel case while the enum is upper case; the
                // case-insensitive lookup makes both forms resolve.
                return new ActionHelp("runFromAppList",
                        "Run an action for each app matching the same filtering options as with getAppList.",
                        "",
                        "includeDisabled, includeSystem, regex, limit, common, input, continue, simulate, "
                                + "file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex", "",
                        "app, appName, appVersion");

            case RUNFROMADDONLIST:
                return new ActionHelp("runFromAddonList",
                        "Deprecated. Replaced by runFromAppList.",
                        "",
                        "includeDisabled, includeSystem, regex, limit, common, input, continue, simulate, "
                                + "file, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex");

            case INSTALLAPP:
                return new ActionHelp("installApp", "Install an app using a url or file or Marketplace app key. "
                        + "If an app key is used and version is not provided, it will default to @compatible provided "
                        + "we can determine the latest compatible version for the server version. If a compatible version "
                        + "cannot be determined (like for EAP releases), default will be latest version. If @default is used "
                        + "for the file parameter, an attempt will be made to find an obr or jar file in the standard Maven "
                        + "or Gradle target directory. When doing a Marketplace install by app key or the requested "
                        + "version is provided, the actual app version will be confimed to match the requested version "
                        + "in order to catch unsuccessful downgrade attempts. UPM will not downgrade an already installed app. "
                        + "For many cases, it is best to uninstall first. Use either run the uninstallAddon action "
                        + "separately before or use --options uninstall if the app parameter is provided or file is @default. "
                        + "UPM may fail indicating the file is invalid when installing by URL from some websites like Confluence. "
                        + "Avoid the error by using --options download to first download to the local file system and then install.",
                        "url or file or app",
                        "wait, version, options, simulate", "",
                        "app, appName, appVersion");

            case INSTALLADDON:
                return new ActionHelp("installAddon",
                        "Deprecated. Replaced by installApp.",
                        "url or file or app or addon",
                        "wait, version, options, simulate");

            case UNINSTALLAPP:
                return new ActionHelp("uninstallApp",
                        "Uninstall the app. If @default is specified, an attempt will be made to find an "
                                + "appropriate value by looking for an Atlassian app descriptor file with the value specified.",
                        "app",
                        "continue");

            case UNINSTALLADDON:
                return new ActionHelp("uninstallAddon",
                        "Deprecated. Replaced by uninstallApp.",
                        "addon",
                        "continue");

            case GETADDON:
                return new ActionHelp("getAddon",
                        "Deprecated. Replaced by getApp.",
                        "addon", "");

            case GETAPP:
                return new ActionHelp("getApp",
                        "Get information for an installed app.",
                        "app", "", "",
                        "app, appName, appVersion");

            case ENABLEAPP:
                return new ActionHelp("enableApp",
                        "Enable an app.",
                        "app", "");

            case ENABLEADDON:
                return new ActionHelp("enableAddon",
                        "Deprecated. Replaced by enableApp.",
                        "addon", "");

            case DISABLEAPP:
                return new ActionHelp("disableApp",
                        "Disable an app.",
                        "app", "");

            case DISABLEADDON:
                return new ActionHelp("disableAddon",
                        "Deprecated. Replaced by disableApp.",
                        "addon", "");

            case GETAPPLIST:
                return new ActionHelp("getAppList",
                        "Get a list of installed apps with regex filtering on name or key. "
                                + "By default, only enabled, user installed apps are included.",
                        "",
                        "includeDisabled, includeSystem, regex, limit, columns, file, encoding",
                        "1 - basic, 2 - license, 999 - all");

            case GETADDONLIST:
                return new ActionHelp("getAddonList",
                        "Deprecated. Replaced by getAppList.",
                        "",
                        "includeDisabled, includeSystem, regex, limit, columns, file, encoding",
                        "1 - basic, 2 - license, 999 - all"
                );

            case ADDLICENSE:
                return new ActionHelp("addLicense",
                        "Add a license to an installed app for Server. For Cloud, "
                                + "add a private license token for an app. ",
                        "app, license or file", "encoding");

            case ADDLICENSES:
                return new ActionHelp("addLicenses",
                        "Add a license for each app installed on the instance that has "
                                + "an Atlassian app license referenced in the directory specified by the file "
                                + "parameter. License files must be named after the apps key with or without an extension.",
                        "file", "encoding");

            case REMOVELICENSE:
                return new ActionHelp("removeLicense",
                        "Remove license from an installed app for Server. For Cloud, remove private license token for an app",
                        "app", "");

            case GETCLIENTINFO:
                return actionHelpForGetClientInfo();

        }
        // Reached only when no case matches; each enum value has a case above.
        return null;
    }


    /**
     * Gets default db table key.
     */
    protected String getDefaultDbTableKeys(final String action) throws InvalidActionClientException {
        // Throws for an unknown action, so callers never get a key list for an invalid name.
        final Action actionValue = Action.getActionWithException(action);

        // Only the app lists and getClientInfo have default key columns. Every other action gets an
        // empty key list.
        switch (actionValue) {
            case GETAPPLIST:
            case GETADDONLIST:
                // For example, getAppList and getAddonList both yield the single key column "key",
                // while getClientInfo yields the comma-separated "client,version,name".
                return "key";
            case GETCLIENTINFO:
                return "client,version,name";
            default:
                return "";
        }
    }


    // Options
    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected void addParameters() {
        // The inherited options are registered first, and the UPM-specific ones are added after
        // them.
        super.addParameters();

        // app and addon both remain options; getAppParameter reads app first and uses addon only
        // as a fallback.
        addOption("app", "App key. In some cases, app name can be used as well. Preferred over using the older addon parameter.");
        addOption("addon", "Deprecated. Replaced by app. In some cases, app (add-on) name can be used as well.");
        addOption("version", "App version name or number that uniquely identifies a specific Marketplace version.");
        addOption("license", "App license key.");

        // These switches are presence flags, read in handleRequest through userSpecified.
        addSwitch("wait", "Wait for operation to finish processing before completing action.");
        addSwitch("includeDisabled", "To include disabled apps in list.");
        addSwitch("includeSystem", "To include system apps in app list.");
    }

    /** For UpmClient, credentials are the Atlassian Cloud style credentials */
    protected void addParametersForCredentials() {
        // Instead of the default credential options, the cloud-style credential set is registered.
        addParametersForCredentialsAtlassianCloud();
    }



    //Convenience Methods
    //---------------------------------------------------------------------------------------------

    /** Get app key (or deprecated addon parameter).
     * @return (String) app key or name value.
     */
    public String getAppParameter() {
        // The app option wins when both are given. If app is absent, the addon value is returned;
        // for example, --addon x alone gives "x".
        String value = getStringOrNull("app");
        if (value == null) value = getString("addon");

        return value;
    }

    public String getRequiredAppParameter() throws ClientException {
        return getRequiredString("app", "addon");
    }

    public int getLimitParameter() {
        return jsapResult.getInt("limit");
    }

    public boolean isCloud() {
        // Cloud hosting is decided from the server address alone.
        return isCloudAddress();
    }

    public String getHosting() {
        // Yields the literal "cloud" or "server" based on isCloud.
        return isCloud() ? "cloud" : "server";
    }

    protected String getAddLicenseFileName(String fileName, String addon) {
        // Need to get the file name from stdin, the addon key or the addon key plus '.txt'

        if ( ! fileName.equals("-")){
            File fDir = new File(fileName);
            if (fDir.isDirectory()) {
                // look for an addon_key file
                File file = new File(fDir, addon);
                if (! file.exists()) {
                    file = new File(fDir, addon + ".txt");
                }
                fileName = file.getAbsolutePath();
            }
        }
        return fileName;
    }

    /** Get best-guess server version for add-on */
    public String getServerVersionForAddon(String addonKey)
            throws ClientException, RemoteRestException {

        // Stays null unless the marketplace reports the add-on as belonging to exactly one server
        // application.
        String version = null;

        // Fetched through the anonymous MarketplaceClient, so this lookup does not use this
        // client's credentials.
        RemoteAddon remoteAddon = getMarketplaceClient()
                .getAddonHelper()
                .getRemoteAddon(null, addonKey, false);

        if (remoteAddon.isSingleServerApplicationAddon()) {
            // Overwrites any application already set. The delegated client and the version cache
            // keep their earlier values if they were already filled.
            setApplication(remoteAddon.getServerApplication());
            version = getApplicationVersion();
        }

        return version;
    }

    /** Get best-guess server version and return as String. Cache result for reuse.
     * @return Version or null if not available. */
    public String getApplicationVersion()
            throws ClientException, RemoteRestException {

        // Only a non-null result is cached. If there is no delegated client, or the lookup failed,
        // the next call tries again.
        if (applicationVersion == null) {
            try {
                if (getApplicationClient() != null) {
                    // getApplicationClient is called twice, but the second call returns the field
                    // cached by the first.
                    applicationVersion = getApplicationClient().getServerInfoAlternate().getVersion();

                    if (getVerbose()) {
                        getOut().println("Server version for compatibility check: " + applicationVersion);
                    }
                }

            } catch (ClientException | RemoteRestException e) {
                // Catch exceptions, no need to stop UPM operation to run client or get exception
                if (getDebug()) {
                    // A failed lookup is reported only in debug mode and leaves the version null,
                    // so the calling UPM operation keeps going.
                    getOut().println("Ignoring exception retrieving application version: " + e);
                }
            }
        }

        return applicationVersion;
    }

    public DefaultRemoteClient getApplicationClient(String application) throws ClientException, RemoteRestException {
        DefaultRemoteClient applClient = null;
        // Matching is exact and lower case; any other name leaves the result null. The no-argument
        // getApplicationClient only calls this with a non-null name.
        switch (application) {
            case "confluence":
                applClient = (DefaultRemoteClient) getDelegatedClient("org.swift.confluence.cli.ConfluenceClient");
                break;
            case "jira":
                applClient = (DefaultRemoteClient) getDelegatedClient("org.swift.jira.cli.JiraClient");
                break;
            case "bamboo":
                applClient = (DefaultRemoteClient) getDelegatedClient("org.swift.bamboo.cli.BambooClient");
                break;
            case "bitbucket":
                applClient= (DefaultRemoteClient) getDelegatedClient("org.swift.bitbucket.cli.BitbucketClient");
                break;
        }
        return applClient;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        // The verbose message is printed before the field changes.
        if (getVerbose()) getOut().println("Application: " + application);
        this.application = application;
    }

    /** Determine application from remote addon. */
    public void setApplication(com.galdalin.upm.cli.objects.RemoteAddon remoteAddon)
            throws ClientException, RemoteRestException {

        // The parameter is the upm objects RemoteAddon, a different type from the imported
        // marketplace RemoteAddon it links to. An application already set is never replaced here,
        // unlike setApplication(String).
        if (application == null) {
            if (getDebug()) {
                getOut().println("Looking for application information from: " + remoteAddon.getKey());
            }
            // If addon is a licensed product or installed, we'll try and determine the application
            if (remoteAddon.usesLicensing() || remoteAddon.isUserInstalled()) {
                addMarketplaceAddonDetails(remoteAddon);
                if (remoteAddon.getMarketplaceAddon() != null) {
                    // Stays null when the marketplace entry names no single server application.
                    application = remoteAddon.getMarketplaceAddon().getServerApplication(); // this could be null
                    if (getDebug()) {
                        remoteAddon.debug(getOut());
                        if (application != null) getOut().println("Determined application: " + application);
                    }
                }
            }
        }
    }

    public void addMarketplaceAddonDetails(com.galdalin.upm.cli.objects.RemoteAddon remoteAddon)
            throws ClientException, RemoteRestException {

        // The marketplace lookup runs at most once per add-on object; details already attached are
        // reused.
        if (remoteAddon.getMarketplaceAddon() == null) {
            RemoteAddon marketplaceAddon = getMarketplaceClient()
                    .getAddonHelper().getRemoteAddon(null, remoteAddon.getKey(), true, false);
            // The marketplace record is attached to the given add-on, so later calls such as
            // setApplication read it without another request.
            remoteAddon.setMarketplaceAddon(marketplaceAddon);
        }
    }

}
//--------------------------------------------------------------------------------------------------------------------
