/*
 * Runs UpmClient's installApp, getAppList and getClientInfo work against the server that
 * StandInTestBase starts, and checks the exit statuses and the captured output. It covers installs
 * by app key, failures for unknown apps and versions, a run on the cloud address, the version
 * columns of the app list, and the application version found for an app. Each run clears the
 * captured output, so every assertion reads only what the run just before it printed. The install
 * test's steps must stay in order, because the app installed by one step stays in place for the
 * next.
 */
package com.galdalin.upm.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Installs by Marketplace app key, the version checks, and the list with Marketplace versions. */
class MarketplaceJobsTest extends StandInTestBase {

    /**
     * Expected end of a successful install's output for com.example.reports, where version is the
     * dotted text and number is what is printed as the version number, for example 1.5.0 and 150.
     */
    String installed(String version, String number) {
        return "App 'Example Reports' installed with version " + version + ". Version number was " + number + ". App key is com.example.reports.\n";
    }

    @Test
    void installAppByKeyChoosesTheVersionAndDoesNotDowngrade() {
        // The version is named here by its number, 150, and not by its dotted text; status 0 is
        // ExitCode.SUCCESS.
        assertEquals(0, run("--action", "installApp", "--app", "com.example.reports", "--version", "150", "--wait"));
        assertTrue(output().endsWith(installed("1.5.0", "150")), output());
        // The application (Jira 9.4.0 in the stand-in's settings) takes 1.5.0 at the newest.
        assertEquals(0, run("--action", "installApp", "--app", "com.example.reports", "--wait"));
        assertTrue(output().endsWith(installed("1.5.0", "150")), output());
        // @latest is expected to pass over the application's limit, so the newest release, 2.0.0,
        // goes in over 1.5.0.
        assertEquals(0, run("--action", "installApp", "--app", "com.example.reports", "--version", "@latest", "--wait"));
        assertTrue(output().endsWith(installed("2.0.0", "200")), output());
        // Status 1, because the 2.0.0 installed by the step before is still the reported version;
        // this step depends on running after the @latest install.
        assertEquals(1, run("--action", "installApp", "--app", "com.example.reports", "--version", "1.5.0", "--wait"));
        assertTrue(output().contains("Reported version '2.0.0' differs from requested version '1.5.0'. Likely cause is because UPM does not downgrade apps."), output());
        // An app for an application with no delegated client (crowd) has no application version: it takes the latest.
        assertEquals(0, run("--action", "installApp", "--app", "com.example.directory", "--wait"));
        assertTrue(output().endsWith("App 'Example Directory' installed with version 1.1.0. Version number was 110. App key is com.example.directory.\n"), output());
    }

    @Test
    void installAppOfAnUnknownAppOrVersionFails() {
        // An app key with no Marketplace entry fails with status 1 and the message checked below.
        assertEquals(1, run("--action", "installApp", "--app", "com.example.nothing", "--wait"));
        assertTrue(output().contains("Unable to get app 'com.example.nothing' from Marketplace."), output());
        // The app exists, but 9.9 names no version of it, which gives a different message from the
        // unknown-app case.
        assertEquals(1, run("--action", "installApp", "--app", "com.example.reports", "--version", "9.9", "--wait"));
        assertTrue(output().contains("Version '9.9' of app 'com.example.reports' not found on Marketplace."), output());
    }

    @Test
    void installAppOnCloudTakesTheNewestCloudVersion() {
        // runOn sends the same arguments to the cloudServer address, which uses the same port
        // under an atlassian.net host. There the newest cloud version, 2.1.0, is expected, not the
        // 1.5.0 that the Jira 9.4.0 limit gives on server.
        assertEquals(0, runOn(cloudServer, "--action", "installApp", "--app", "com.example.reports", "--wait"));
        assertTrue(output().endsWith(installed("2.1.0", "210")), output());
    }

    @Test
    void getAppListWithApplicationAndMarketplaceVersions() {
        // Output format 999 is expected to carry the Application Version column and the two
        // Marketplace version columns, as the header check below shows.
        assertEquals(0, run("--action", "getAppList", "--outputFormat", "999"));
        String text = output();
        assertTrue(text.contains(",\"License Expiry Date\",\"Application Version\",\"Marketplace Latest Compatible Version\",\"Marketplace Latest Version\"\n"), text);
        // A row with both Marketplace columns empty but the application version 9.4.0 filled in,
        // directly followed by the com.example.reports row: an app without Marketplace versions
        // still shows the application's version.
        assertTrue(text.contains("\"false\",\"\",\"\",\"\",\"\",\"9.4.0\",\"\",\"\"\n\"com.example.reports\""), text);
        // Latest compatible 1.5.0 and latest 2.0.0 are the versions the install test gets for
        // com.example.reports without and with @latest.
        assertTrue(text.contains("\"true\",\"\",\"\",\"\",\"\",\"9.4.0\",\"1.5.0\",\"2.0.0\"\n"), text);
        // The last row has the same value, 2.0.1, in both Marketplace columns.
        assertTrue(text.endsWith("\"9.4.0\",\"2.0.1\",\"2.0.1\"\n"), text);
    }

    @Test
    void serverVersionForAddon() throws Exception {
        // Each client does a getClientInfo run on the server's arguments before it is asked
        // directly for an app's application version.
        UpmClient client = newClient();
        work(client, withServer(server, "--action", "getClientInfo"));
        assertEquals("9.4.0", client.getServerVersionForAddon("com.example.reports"));
        UpmClient other = newClient();
        work(other, withServer(server, "--action", "getClientInfo"));
        // For com.example.tools the answer is expected to be null, not an empty string.
        assertNull(other.getServerVersionForAddon("com.example.tools"));
    }
}
