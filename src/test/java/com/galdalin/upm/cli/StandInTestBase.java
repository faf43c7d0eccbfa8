/*
 * Gives the client tests a fresh StandInServer and a way to run UpmClient as the command line
 * would, with the server address and the admin credentials put first. The same port is also
 * reached under an atlassian.net host name for cloud runs, and MarketplaceClient is pointed at the
 * local server through a system property. Before each test, System.out and System.err are swapped
 * for one shared buffer, and they are put back afterwards. Each work call clears that buffer, so
 * output() holds only the last run's text, error lines included.
 */
package com.galdalin.upm.cli;

import com.galdalin.marketplace.cli.MarketplaceClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.swift.common.cli.Base;
import standin.StandInServer;

/** Starts the stand-in server on a free port for each test and runs the client against it, as main does. */
abstract class StandInTestBase {
    protected StandInServer standIn;
    protected String server;
    protected String cloudServer;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream savedOut;
    private PrintStream savedErr;

    @BeforeEach
    void startStandIn() throws Exception {
        // Port 0 leaves the choice of port to the server, and getPort reports the one it took.
        standIn = StandInServer.start(0);
        server = "http://localhost:" + standIn.getPort();
        // Only the host name differs from server; runOn takes this address for the cloud tests.
        cloudServer = "http://example.atlassian.net:" + standIn.getPort();
        // Set again for every test, because the port changes each time.
        System.setProperty(MarketplaceClient.SERVER_PROPERTY, server);
        savedOut = System.out;
        savedErr = System.err;
        // Autoflush is on, so text reaches the buffer as soon as it is printed; sharing one stream
        // keeps error lines and normal lines in the order they were printed.
        PrintStream capture = new PrintStream(output, true, StandardCharsets.UTF_8);
        // This has to happen before any newClient call, because Base reads System.out when it is
        // made.
        System.setOut(capture);
        System.setErr(capture);
    }

    @AfterEach
    void stopStandIn() {
        System.setOut(savedOut);
        System.setErr(savedErr);
        standIn.stop();
    }

    /** The exit status of the client run with these arguments after the stand-in's address and credentials. */
    protected int run(String... args) {
        return runOn(server, args);
    }

    protected int runOn(String serverAddress, String... args) {
        // A new client for every run, so parsed arguments and variables from one run never reach
        // the next; only what the server keeps carries over.
        return work(newClient(), withServer(serverAddress, args));
    }

    protected static String[] withServer(String serverAddress, String... args) {
        List<String> all = new ArrayList<>(List.of("--server", serverAddress, "--user", "admin", "--password", "admin"));
        all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }

    /** A client as main makes it, printing to the captured output. */
    protected UpmClient newClient() {
        // A new Base each time, so the replacement variables and the set of cleared files are
        // never shared between clients.
        return new UpmClient(new Base());
    }

    /** The exit status of the client's work on exactly these arguments. */
    protected int work(UpmClient client, String... args) {
        // The buffer is cleared here rather than in run, so tests that call work directly also see
        // only this run's output.
        output.reset();
        // value() turns SUCCESS and FAILURE into 0 and 1, the statuses the tests compare.
        return client.doWork(args).value();
    }

    /** What the last run printed. */
    protected String output() {
        return output.toString(StandardCharsets.UTF_8);
    }
}
