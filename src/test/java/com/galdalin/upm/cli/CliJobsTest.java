/*
 * Checks how the UPM CLI starts: help text, client info, and the failures caused by a bad action,
 * a missing server or wrong credentials. Most checks run work on a fresh client, which has no
 * server unless one is passed.
 */
package com.galdalin.upm.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The start: help, client info, and the errors of a bad start. */
class CliJobsTest extends StandInTestBase {

    @Test
    void helpShowsUsageAndEveryActionsHelp() {
        assertEquals(0, work(newClient(), "--help"));
        String help = output().toLowerCase();
        assertTrue(help.contains("--server <server>"), help);
        // Every Action must appear in the help as a line starting with its lowercased name
        // followed by " - ".
        for (UpmClient.Action action : UpmClient.Action.values()) {
            assertTrue(help.contains("\n" + action.name().toLowerCase() + " - "), action.name());
        }
    }

    @Test
    void noArgumentsShowHelp() throws Exception {
        // A separate JVM with the test classpath runs main with no arguments, so help printing and
        // exit code 0 are checked as a real start would see them.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), UpmClient.class.getName()).redirectErrorStream(true).start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        assertTrue(text.startsWith("Usage:") && text.contains("installApp - "), text);
    }

    @Test
    void getClientInfo() {
        assertEquals(0, work(newClient(), "--action", "getClientInfo"));
        assertTrue(output().startsWith("Client: upm, version: "), output());
    }

    @Test
    void unknownActionAndMissingServerFail() {
        assertEquals(1, run("--action", "nothing"));
        assertTrue(output().contains("Action 'nothing' is not valid."), output());
        assertEquals(1, work(newClient(), "--action", "getAppList"));
        assertTrue(output().contains("Missing required parameter: server."), output());
    }

    @Test
    void credentialsAreRequiredAndChecked() {
        // A user with no password or token fails before any request; a wrong password reaches the
        // server and gets 401; a token is accepted in place of a password.
        assertEquals(1, work(newClient(), "--server", server, "--user", "admin", "--action", "getAppList"));
        assertTrue(output().contains("Missing required parameter: password or token."), output());
        assertEquals(1, work(newClient(), "--server", server, "--user", "admin", "--password", "wrong", "--action", "getAppList"));
        assertTrue(output().contains("failed with status 401"), output());
        assertEquals(0, work(newClient(), "--server", server, "--user", "admin", "--token", "admin", "--action", "getAppList"));
    }
}
