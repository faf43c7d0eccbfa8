/*
 * Checks the UPM client's run actions, where each action line becomes a separate plugin-manager
 * action such as disableApp, enableApp or getApp on the server from StandInTestBase. The lines
 * come from a file, from --input arguments, from a list, a CSV file, an H2 database, or the app
 * list itself, and @name@ variables are filled in before each line runs. The assertions read the
 * exit status, the captured output and, in one test, a file that the lines append to. The closing
 * summary line counts the lines that succeeded and the lines that failed.
 */
package com.galdalin.upm.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The run actions, with action lines that do plugin-manager actions. */
class RunJobsTest extends StandInTestBase {
    /**
     * JUnit gives each test a fresh, empty folder, which holds that test's line, CSV, database and
     * output files.
     */
    @TempDir
    Path temp;

    @Test
    void runStopsAtTheFirstFailureUnlessContinue() throws Exception {
        // The comment line and the blank line are not action lines; the getApp of the unknown
        // com.example.nothing is the failing line, placed between the two disableApp lines.
        Path file = Files.writeString(temp.resolve("lines.txt"), "# disable\n\n--action disableApp --app com.example.tools\n"
            + "--action getApp --app com.example.nothing\n--action disableApp --app com.example.reports\n");
        // Without --continue the run stops at the failing line, so com.example.reports is never
        // disabled and the status is 1.
        assertEquals(1, run("--action", "run", "--file", file.toString()));
        assertTrue(output().contains("App 'com.example.tools' disabled.\n") && !output().contains("reports"), output());
        // Counts: the first disable succeeded, the getApp failed, and the last line never ran,
        // giving 1 and 1.
        assertTrue(output().endsWith("Run completed with errors. 1 actions were successful, 1 failed.\n"), output());
        // With --continue all three lines run, giving 2 successes and 1 failure; the status is
        // still 1 because a line failed.
        assertEquals(1, run("--action", "run", "--file", file.toString(), "--continue"));
        assertTrue(output().contains("App 'com.example.reports' disabled.\n"), output());
        assertTrue(output().endsWith("Run completed with errors. 2 actions were successful, 1 failed.\n"), output());
    }

    @Test
    void runSharesVariablesAndReplacesText() {
        // Traced: EXAMPLE.tools becomes com.example.tools through the regex pair, where $1 is
        // tools, and TOOLS becomes com.example.tools through the plain pair. @app@ in the second
        // line is filled from the getApp run of the first line, which shows that one line's
        // variables reach the lines after it.
        assertEquals(0, run("--action", "run", "--input", "--action getApp --app EXAMPLE.tools", "--input", "--action disableApp --app @app@",
            "--input", "--action getApp --app TOOLS", "--findReplaceRegex", "EXAMPLE\\.(\\w+):com.example.$1", "--findReplace", "TOOLS:com.example.tools"));
        // The Run: line shows the action line after replacement and is printed before that line
        // runs.
        assertTrue(output().contains("Run: --action disableApp --app com.example.tools\nApp 'com.example.tools' disabled.\n"), output());
        // The third line's getApp is expected to show that the second line's disable took effect.
        assertTrue(output().contains("Enabled: false"), output());
        assertTrue(output().endsWith("Run completed successfully. 3 actions were successful, 0 failed.\n"), output());
    }

    @Test
    void runIfRunsOnlyWhenTheValueMatches() {
        // 'no' does not match y.*, so the action line never runs, yet the status is still 0.
        assertEquals(0, run("--action", "runIf", "--value", "no", "--regex", "y.*", "--input", "--action disableApp --app com.example.tools"));
        assertEquals("Value 'no' does not match regex 'y.*'. No actions run.\n", output());
        assertEquals(0, run("--action", "runIf", "--value", "yes", "--regex", "y.*", "--input", "--action disableApp --app com.example.tools"));
        assertTrue(output().contains("App 'com.example.tools' disabled.\n"), output());
    }

    @Test
    void runFromList() {
        // @entry@ takes each list entry in turn; the space after the comma is expected not to
        // reach the app key.
        assertEquals(0, run("--action", "runFromList", "--list", "com.example.tools, com.example.legacy", "--input", "--action disableApp --app @entry@"));
        assertTrue(output().contains("App 'com.example.tools' disabled.\n"), output());
        // An app that is already disabled is ignored without error, so the overall status stays 0.
        assertTrue(output().contains("App 'com.example.legacy' already disabled. Request ignored.\n"), output());
    }

    @Test
    void runFromCsv() throws Exception {
        // The header row names the variables, so each row fills @app@ and @state@. For example,
        // disable followed by App gives the disableApp action.
        Path file = Files.writeString(temp.resolve("apps.csv"), "app,state\ncom.example.tools,disable\ncom.example.legacy,enable\n");
        assertEquals(0, run("--action", "runFromCsv", "--file", file.toString(), "--input", "--action @state@App --app @app@"));
        assertTrue(output().contains("App 'com.example.tools' disabled.\n") && output().contains("App 'com.example.legacy' enabled.\n"), output());
    }

    @Test
    void runFromSql() throws Exception {
        // A file-based H2 database under the temp folder, so this connection and the client's own
        // connection see the same table.
        String url = "jdbc:h2:" + temp.resolve("apps").toAbsolutePath();
        // Closed before the run; the table stays in the database file for the client to read.
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            connection.createStatement().execute("create table apps(app_key varchar(100), state varchar(20));"
                + "insert into apps values ('com.example.tools', 'disable'), ('com.example.legacy', 'enable')");
        }
        // The quoted aliases keep the labels lower-case, because H2 upper-cases names that are not
        // quoted; those labels are the @app@ and @state@ variables.
        assertEquals(0, run("--action", "runFromSql", "--database", url, "--dbUser", "sa", "--driver", "org.h2.Driver",
            "--sql", "select app_key as \"app\", state as \"state\" from apps", "--input", "--action @state@App --app @app@"));
        assertTrue(output().contains("App 'com.example.tools' disabled.\n") && output().contains("App 'com.example.legacy' enabled.\n"), output());
    }

    @Test
    void runFromAppListForEachSelectedApp() throws Exception {
        // The file starts with old, so the test can see --clearFileBeforeAppend empty it on the
        // first append.
        Path file = Files.writeString(temp.resolve("apps.txt"), "old\n");
        // --includeDisabled and the regex on names pick three apps, as the count below expects.
        // The quotes keep an app name with spaces as one argument. --common adds the file and
        // --append to every line, and --quiet keeps the Run: lines out of the output.
        assertEquals(0, run("--action", "runFromAppList", "--includeDisabled", "--regex", "Example.*", "--input", "--action getApp --app \"@appName@\"",
            "--common", "--file " + file + " --append", "--clearFileBeforeAppend", "--quiet"));
        assertTrue(output().endsWith("Run completed successfully. 3 actions were successful, 0 failed.\n"), output());
        String text = Files.readString(file);
        // Only the first append emptied the file and the later lines added to it, so every app's
        // Key line is there and old is gone.
        assertTrue(text.startsWith("Key: com.example.reports\n") && text.contains("Key: com.example.legacy\n") && !text.contains("old"), text);
        // --simulate prints each line with Simulate: and runs none of them; @addon@ is filled in
        // for each app.
        assertEquals(0, run("--action", "runFromAddonList", "--input", "--action disableApp --app @addon@", "--simulate"));
        assertTrue(output().contains("Simulate: --action disableApp --app com.example.reports\n"), output());
        // Shows that the simulated disable changed nothing: com.example.reports is still enabled.
        assertEquals(0, run("--action", "getApp", "--app", "com.example.reports"));
        assertTrue(output().contains("Enabled: true"), output());
    }
}
