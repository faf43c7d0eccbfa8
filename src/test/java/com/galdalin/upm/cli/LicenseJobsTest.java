/*
 * Drives the UPM CLI's license actions against the base class's server and cloud server, checking
 * exit codes and output. Licenses come from the command line, a file, a directory of files named
 * after app keys, or standard input. Adding the same license again is recognized and ignored, and
 * addLicenses goes through all files before failing on any error.
 */
package com.galdalin.upm.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** The license jobs, on Server and on Cloud. */
class LicenseJobsTest extends StandInTestBase {
    /**
     * The two licenses differ in user count, expiry and evaluation flag, so messages and columns
     * can tell which one is installed.
     */
    static final String VALID = license("NumberOfUsers=25\nExpiryDate=2999-12-31\nEvaluation=false\n");
    static final String EXPIRED = license("NumberOfUsers=5\nExpiryDate=2020-01-01\nEvaluation=true\n");

    @TempDir
    Path temp;

    /** A license as the stand-in takes it: Base64 text of name=value lines. */
    static String license(String lines) {
        // The MIME encoder breaks the Base64 text into 40-character lines joined by "\n", so the
        // client has to accept multi-line license text.
        return Base64.getMimeEncoder(40, "\n".getBytes()).encodeToString(lines.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void addLicenseFromTheCommandLineMatchesAndRefuses() {
        assertEquals(0, run("--action", "addLicense", "--app", "com.example.reports", "--license", VALID));
        assertEquals("License added to app com.example.reports.\n", output());
        // Adding the license already installed is detected and reported as ignored, still with
        // exit code 0.
        assertEquals(0, run("--action", "addLicense", "--app", "com.example.reports", "--license", VALID));
        assertEquals("License is the same as existing license for app com.example.reports. Ignore request.\n", output());
        assertEquals(1, run("--action", "addLicense", "--app", "com.example.reports", "--license", "no license"));
        assertTrue(output().contains("License is invalid. Ensure that the entire app license is specified exactly as provided."), output());
        // com.example.tools does not use licensing, so even a good license is refused with exit
        // code 1.
        assertEquals(1, run("--action", "addLicense", "--app", "com.example.tools", "--license", VALID));
        assertTrue(output().contains("App com.example.tools does not use licensing."), output());
    }

    @Test
    void addLicenseFromFileDirectoryAndStandardInput() throws Exception {
        // The line break after the license in the file does not stop it from being added.
        Path file = Files.writeString(temp.resolve("expired.txt"), EXPIRED + "\n");
        assertEquals(0, run("--action", "addLicense", "--app", "com.example.reports", "--file", file.toString()));
        assertEquals(0, run("--action", "getApp", "--app", "com.example.reports"));
        assertTrue(output().contains("License: License is not valid. It expired on 2020-01-01.\n"), output());
        // Given a directory, the client reads the file named after the app key with a .txt ending.
        Files.writeString(Files.createDirectory(temp.resolve("licenses")).resolve("com.example.reports.txt"), VALID);
        assertEquals(0, run("--action", "addLicense", "--app", "com.example.reports", "--file", temp.resolve("licenses").toString()));
        assertEquals(0, run("--action", "getApp", "--app", "com.example.reports"));
        assertTrue(output().contains("License: License is valid until 2999-12-31.\n"), output());
        InputStream savedIn = System.in;
        // A file of "-" reads standard input, and the old System.in is put back in finally so
        // later tests read the real one.
        System.setIn(new ByteArrayInputStream(EXPIRED.getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals(0, run("--action", "addLicense", "--app", "com.example.reports", "--file", "-"));
        } finally {
            System.setIn(savedIn);
        }
        assertEquals("License added to app com.example.reports.\n", output());
    }

    @Test
    void addLicensesTriesEveryFileThenFailsOnAnyError() throws Exception {
        Path jar = Files.write(temp.resolve("hello.jar"), StandInServer.pluginJar("com.example.hello", "Example Hello", "1.0.0", true));
        assertEquals(0, run("--action", "installApp", "--file", jar.toString()));
        Path directory = Files.createDirectory(temp.resolve("licenses"));
        // One file name is the bare key and the other ends in .lic; both are matched to their
        // apps.
        Files.writeString(directory.resolve("com.example.reports"), VALID);
        Files.writeString(directory.resolve("com.example.hello.lic"), "no license");
        // One app's bad license does not stop the other from being added; the error turns the exit
        // code to 1 and shows in the summary count.
        assertEquals(1, run("--action", "addLicenses", "--file", directory.toString()));
        assertTrue(output().contains("License added to app com.example.reports.\n"), output());
        assertTrue(output().contains("License is invalid."), output());
        assertTrue(output().endsWith("2 apps found that use licensing. 1 licenses added or matched existing license. 1 errors occurred.\n"), output());
        Files.writeString(directory.resolve("com.example.hello.lic"), EXPIRED);
        // On the second pass the reports license is already in place and counts as matched, and
        // the hello license is added. Both count, and no error part is printed.
        assertEquals(0, run("--action", "addLicenses", "--file", directory.toString()));
        assertTrue(output().contains("License is the same as existing license for app com.example.reports. Ignore request.\n"), output());
        assertTrue(output().endsWith("2 apps found that use licensing. 2 licenses added or matched existing license. \n"), output());
    }

    @Test
    void removeLicense() {
        assertEquals(0, run("--action", "addLicense", "--app", "com.example.reports", "--license", VALID));
        // After removal, getApp reports no license, as RemoteLicense does when rawLicense is
        // blank.
        assertEquals(0, run("--action", "removeLicense", "--app", "com.example.reports"));
        assertEquals("License removed from app com.example.reports.\n", output());
        assertEquals(0, run("--action", "getApp", "--app", "com.example.reports"));
        assertTrue(output().contains("License: No license."), output());
    }

    @Test
    void cloudAddsAndRemovesPrivateTokens() {
        // On cloud the license is a private token of 8 characters: "ABCD1234" is accepted and the
        // 4-character "ABCD" is refused.
        assertEquals(0, runOn(cloudServer, "--action", "addLicense", "--app", "com.example.reports", "--license", "ABCD1234"));
        assertEquals("License added to app com.example.reports.\n", output());
        assertEquals(1, runOn(cloudServer, "--action", "addLicense", "--app", "com.example.reports", "--license", "ABCD"));
        assertTrue(output().contains("License token is invalid. Private tokens are specific to an app and should be 8 characters."), output());
        assertEquals(0, runOn(cloudServer, "--action", "removeLicense", "--app", "com.example.reports"));
        assertEquals("License removed from app com.example.reports.\n", output());
        // A second removal fails with exit code 1.
        assertEquals(1, runOn(cloudServer, "--action", "removeLicense", "--app", "com.example.reports"));
    }

    @Test
    void getAppListShowsTheLicenseColumnsOfTheLicense() {
        assertEquals(0, run("--action", "addLicense", "--app", "com.example.reports", "--license", VALID));
        assertEquals(0, run("--action", "getAppList", "--outputFormat", "2", "--regex", "Example Reports"));
        // After the add, the four license cells hold valid true, evaluation false, 25 users and
        // the formatted expiry date.
        assertTrue(output().endsWith("\"com.example.reports\",\"Example Reports\",\"1.4.0\",\"true\",\"true\",\"true\",\"true\",\"false\",\"25\",\"2999-12-31\"\n"), output());
    }

    @Test
    void cloudLicenseMessage() {
        assertEquals(0, run("--action", "addLicense", "--app", "com.example.reports", "--license", EXPIRED));
        UpmClient client = newClient();
        // Running getClientInfo first sets the client up with its server and credentials before
        // its AddonHelper is called directly.
        work(client, withServer(server, "--action", "getClientInfo"));
        // The expired evaluation license for 5 users yields a message that still allows access for
        // instances of that size.
        assertEquals("License is not valid. It expired on 2020-01-01. However, access is allowed for instances with 5 users or less.",
            client.getAddonHelper().getCloudLicenseMessage("com.example.reports", false));
        assertTrue(client.getAddonHelper().getCloudLicenseMessage("com.example.nothing", false).startsWith("Instance does not have an enabled"));
        UpmClient stranger = newClient();
        // A client with a wrong password gets a reason message from getCloudLicenseMessage rather
        // than an exception.
        work(stranger, "--server", server, "--user", "admin", "--password", "wrong", "--action", "getClientInfo");
        assertEquals("Not available. Reason: Administrator access is required to get license information.",
            stranger.getAddonHelper().getCloudLicenseMessage("com.example.reports", false));
    }
}
