/*
 * Drives the UPM CLI's app actions end to end against a StandInServer through the base class's run
 * and work helpers, checking the exit code and captured output of each call. The tests rely on the
 * server's starting apps: three shown by default, six when disabled and system apps are included,
 * and com.example.legacy disabled. Later steps in a test read state that earlier steps changed, so
 * their order within each test matters.
 */
package com.galdalin.upm.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** The jobs on installed apps. */
class AppJobsTest extends StandInTestBase {
    /**
     * Expected CSV row of the plugin manager's own entry, in RemoteAddon.LABELS order: key, name,
     * version, enabled, user installed, uses licensing.
     */
    static final String UPM_ROW = "\"com.atlassian.upm.atlassian-universal-plugin-manager-plugin\",\"Atlassian Universal Plugin Manager Plugin\",\"7.1.4\",\"true\",\"false\",\"false\"";

    @TempDir
    Path temp;

    String pluginJar(String key, String name, String version) throws Exception {
        // Naming the file key-version keeps two versions of one app in separate files, as
        // installAppFromFileAndUrl needs for 1.0.0 and 1.1.0.
        Path jar = temp.resolve(key + "-" + version + ".jar");
        Files.write(jar, StandInServer.pluginJar(key, name, version, false));
        return jar.toString();
    }

    @Test
    void getAppListFiltersByStateRegexAndLimit() {
        assertEquals(0, run("--action", "getAppList"));
        // The default list gives a count line, a header row, and then one quoted row per app.
        assertEquals("3 apps in list\n\"Key\",\"Name\",\"Version\",\"Enabled\",\"User Installed\",\"Uses Licensing\"\n" + UPM_ROW + "\n"
            + "\"com.example.reports\",\"Example Reports\",\"1.4.0\",\"true\",\"true\",\"true\"\n"
            + "\"com.example.tools\",\"Example Tools\",\"2.0.1\",\"true\",\"true\",\"false\"\n", output());
        assertEquals(0, run("--action", "getAppList", "--includeDisabled", "--includeSystem"));
        assertTrue(output().startsWith("6 apps in list"), output());
        // With disabled apps included, the limit of 2 cuts the matching rows so that legacy is not
        // among them.
        assertEquals(0, run("--action", "getAppList", "--includeDisabled", "--regex", "Example.*", "--limit", "2"));
        assertTrue(output().startsWith("2 apps in list") && !output().contains("legacy"), output());
        // The regex must match a whole key or name. "Example" alone matches neither "Example
        // Tools" nor "Example Reports", so the list is empty, yet the exit code is 0.
        assertEquals(0, run("--action", "getAppList", "--regex", "Example"));
        assertEquals("0 apps in list\n", output());
        // Output format 2 adds the four license columns; Example Tools has no license, so they are
        // four empty cells.
        assertEquals(0, run("--action", "getAppList", "--outputFormat", "2", "--regex", "Example Tools"));
        assertTrue(output().contains("\"Uses Licensing\",\"License Valid\",\"License Evaluation\",\"License Maximum Users\",\"License Expiry Date\"\n"
            + "\"com.example.tools\",\"Example Tools\",\"2.0.1\",\"true\",\"true\",\"false\",\"\",\"\",\"\",\"\"\n"), output());
    }

    @Test
    void getAppListWritesFileAppendsWithoutSecondHeaderAndKeepsColumns() throws Exception {
        String file = temp.resolve("apps.csv").toString();
        // Columns are chosen by label or by 1-based position: Key is column 1 and column 3 is
        // Version, so the file holds Key and Version only.
        assertEquals(0, run("--action", "getAppList", "--file", file, "--columns", "Key,3"));
        assertTrue(output().startsWith("3 apps in list written to file: "), output());
        // With append, the single matching row is added below the first run's rows and no second
        // header is written, so com.example.tools appears twice.
        assertEquals(0, run("--action", "getAppList", "--file", file, "--append", "--columns", "Key,3", "--regex", "Example Tools"));
        assertEquals("\"Key\",\"Version\"\n\"com.atlassian.upm.atlassian-universal-plugin-manager-plugin\",\"7.1.4\"\n"
            + "\"com.example.reports\",\"1.4.0\"\n\"com.example.tools\",\"2.0.1\"\n\"com.example.tools\",\"2.0.1\"\n",
            FileUtils.readFileToString(new File(file), "UTF-8"));
    }

    @Test
    void getAppByKeyOrNameAndUnknownApp() {
        // The app can be named by its name here and by its key below; a text that is neither fails
        // with exit code 1.
        assertEquals(0, run("--action", "getApp", "--app", "Example Tools"));
        assertTrue(output().startsWith("Data for app 'Example Tools'\nKey: com.example.tools\nName: Example Tools\nVersion: 2.0.1\nEnabled: true\n"), output());
        assertEquals(0, run("--action", "getApp", "--app", "com.example.reports"));
        assertTrue(output().contains("License: No license."), output());
        assertEquals(1, run("--action", "getApp", "--app", "Example"));
        assertTrue(output().contains("App 'Example' not found."), output());
    }

    @Test
    void enableAndDisableAppChangeTheServerAndIgnoreTheSameState() {
        assertEquals(0, run("--action", "disableApp", "--app", "com.example.tools"));
        assertEquals("App 'com.example.tools' disabled.\n", output());
        assertEquals(0, run("--action", "getApp", "--app", "com.example.tools"));
        assertTrue(output().contains("Enabled: false"), output());
        // Asking for the state an app already has is not an error: it gives exit code 0 and a
        // "Request ignored" message.
        assertEquals(0, run("--action", "disableApp", "--app", "com.example.tools"));
        assertEquals("App 'com.example.tools' already disabled. Request ignored.\n", output());
        assertEquals(0, run("--action", "enableApp", "--app", "com.example.legacy"));
        assertEquals("App 'com.example.legacy' enabled.\n", output());
        assertEquals(0, run("--action", "enableApp", "--app", "com.example.legacy"));
        assertEquals("App 'com.example.legacy' already enabled. Request ignored.\n", output());
    }

    @Test
    void uninstallAppAndContinueWhenNotInstalled() {
        assertEquals(0, run("--action", "uninstallApp", "--app", "com.example.legacy"));
        assertEquals("App com.example.legacy uninstalled.\n", output());
        // A second uninstall finds no app and fails; with --continue the same miss is reported and
        // the exit code is 0.
        assertEquals(1, run("--action", "uninstallApp", "--app", "com.example.legacy"));
        assertTrue(output().contains("App 'com.example.legacy' not found."), output());
        assertEquals(0, run("--action", "uninstallApp", "--app", "com.example.legacy", "--continue"));
        assertEquals("App 'com.example.legacy' not found. Ignore.\n", output());
    }

    @Test
    void defaultArtifactAndDescriptorUnderTarget() throws Exception {
        // @default is resolved from files under target. The descriptor supplies the app key for
        // --app, and the .obr archive, here holding one 3.0.0 jar of com.example.tools, is what
        // --file installs.
        File descriptor = new File("target/standin-test/atlassian-plugin.xml");
        File obr = new File("target/standin-test.obr");
        FileUtils.writeStringToFile(descriptor, "<atlassian-plugin name=\"Example Tools\" key=\"com.example.tools\"/>", "UTF-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("tools-3.0.0.jar"));
            zip.write(StandInServer.pluginJar("com.example.tools", "Example Tools", "3.0.0", false));
        }
        FileUtils.writeByteArrayToFile(obr, bytes.toByteArray());
        try {
            assertEquals(0, run("--action", "uninstallApp", "--app", "@default"));
            assertEquals("App com.example.tools uninstalled.\n", output());
            // The uninstall option removes the app before installing; the app is already gone, so
            // that step is ignored and the install goes ahead.
            assertEquals(0, run("--action", "installApp", "--file", "@default", "--options", "uninstall", "--wait"));
            assertTrue(output().contains("App 'com.example.tools' not found. Ignore.\nInstalling from " + obr.getAbsolutePath()), output());
            assertTrue(output().endsWith("App 'Example Tools' installed with version 3.0.0. App key is com.example.tools.\n"), output());
        } finally {
            // Deleting in finally keeps these files from affecting later runs that look for
            // @default, even when an assertion fails.
            FileUtils.deleteQuietly(descriptor.getParentFile());
            FileUtils.deleteQuietly(obr);
        }
    }

    @Test
    void installAppFromFileAndUrl() throws Exception {
        assertEquals(0, run("--action", "installApp", "--file", pluginJar("com.example.hello", "Example Hello", "1.0.0"), "--wait"));
        assertTrue(output().endsWith("App 'Example Hello' installed with version 1.0.0. App key is com.example.hello.\n"), output());
        // The URL points at the server's own download path, and the installed version 3.2.0 comes
        // from the jar it serves.
        assertEquals(0, run("--action", "installApp", "--url", server + "/download/plugins/com.example.macros/version/320", "--wait"));
        assertTrue(output().endsWith("App 'Example Macros' installed with version 3.2.0. App key is com.example.macros.\n"), output());
        String url = new File(pluginJar("com.example.hello", "Example Hello", "1.1.0")).toURI().toString();
        // A file: URL with the download option replaces the 1.0.0 install with 1.1.0, which getApp
        // then confirms.
        assertEquals(0, run("--action", "installApp", "--url", url, "--options", "download"));
        assertEquals(0, run("--action", "getApp", "--app", "com.example.hello"));
        assertTrue(output().contains("Version: 1.1.0"), output());
        Path empty = temp.resolve("empty.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(empty))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
        }
        // UPM refuses a zip with no plugin descriptor; its error key appears in the output and the
        // exit code is 1.
        assertEquals(1, run("--action", "installApp", "--file", empty.toString()));
        assertTrue(output().contains("UPM reported an error: upm.install.descriptor.missing."), output());
    }

    @Test
    void installAppRetriesWhenTheTokenWentStale() throws Exception {
        UpmClient client = newClient();
        // This first run gives the client a upm-token from the server's response, which
        // RequestHelper keeps.
        assertEquals(0, work(client, withServer(server, "--action", "getAppList")));
        // Another client's request hands out a new token: the one that this client holds is stale.
        assertEquals(0, run("--action", "getAppList"));
        String jar = pluginJar("com.example.hello", "Example Hello", "1.0.0");
        // With maxAttempts=2 the install is tried once more after the 403 that the stale token
        // causes, and the second try succeeds.
        assertEquals(0, work(client, withServer(server, "--action", "installApp", "--file", jar, "--options", "maxAttempts=2", "--wait")));
        assertTrue(output().startsWith("UPM reported a problem (403) that may be temporary. Retrying."), output());
        assertTrue(output().endsWith("App key is com.example.hello.\n"), output());
    }

    @Test
    void deprecatedNamesRunTheSameCases() throws Exception {
        // The older Addon action names and the --addon parameter give the same output as the App
        // ones.
        assertEquals(0, run("--action", "getAddonList"));
        assertTrue(output().startsWith("3 apps in list"), output());
        assertEquals(0, run("--action", "getAddon", "--addon", "com.example.tools"));
        assertTrue(output().startsWith("Data for app 'Example Tools'"), output());
        assertEquals(0, run("--action", "disableAddon", "--addon", "com.example.tools"));
        assertEquals("App 'com.example.tools' disabled.\n", output());
        assertEquals(0, run("--action", "enableAddon", "--addon", "com.example.tools"));
        assertEquals("App 'com.example.tools' enabled.\n", output());
        assertEquals(0, run("--action", "uninstallAddon", "--addon", "com.example.legacy"));
        assertEquals("App com.example.legacy uninstalled.\n", output());
        assertEquals(0, run("--action", "installAddon", "--file", pluginJar("com.example.hello", "Example Hello", "1.0.0"), "--wait"));
        assertTrue(output().endsWith("App key is com.example.hello.\n"), output());
    }
}
