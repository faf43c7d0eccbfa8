// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli.helpers;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

/** The run actions: action lines run once, or once for each entry of a list, a CSV file or a query. */
public class RunHelper {
    protected static final String RUN_OPTIONAL = "common, continue, quiet, simulate, encoding, findReplace, findReplaceRegex, clearFileBeforeAppend";

    /** Where runFromSql reads its rows. */
    public static class DatabaseParameters {
        final String driver, url, user, password, sql;

        public DatabaseParameters(String driver, String url, String user, String password, String sql) {
            this.driver = driver;
            this.url = url;
            this.user = user;
            this.password = password;
            this.sql = sql;
        }
    }

    protected final CliClient client;

    public RunHelper(CliClient client) {
        this.client = client;
    }

    public String run(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        return runLines(client.getRunFromLineList(), List.of(Map.of()), continueOnError, quiet, simulate);
    }

    /** Runs the action lines only when the value matches the regex. */
    public String runIf(String value, Pattern pattern, boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        if (pattern == null) throw new ClientException("Missing required parameter: regex.");
        if (!pattern.matcher(value).matches()) {
            return "Value '" + value + "' does not match regex '" + pattern + "'. No actions run.";
        }
        return run(continueOnError, quiet, simulate);
    }

    /** Runs the action lines once for each entry of --list, with the entry in @entry@. */
    public String runFromList(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String entry : client.getRequiredString("list").split(",")) rows.add(Map.of("entry", entry.trim()));
        return runLines(client.getRunFromLineList(), rows, continueOnError, quiet, simulate);
    }

    /** Runs the --input lines once for each row of the CSV --file, with each column in @header@. */
    public String runFromCsv(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        String text = client.getFileAsString(client.getRequiredString("file"), client.getString("encoding"));
        List<Map<String, String>> rows = new ArrayList<>();
        try {
            for (CSVRecord record : CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get().parse(new StringReader(text))) {
                rows.add(record.toMap());
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException exception) {
            throw new ClientException("Invalid CSV file: " + exception.getMessage());
        }
        List<String> lines = Arrays.asList(client.getJsapResult().getStringArray("input"));
        return runLines(lines, rows, continueOnError, quiet, simulate);
    }

    /** Runs the action lines once for each row of the query, with each column in @label@. */
    public String runFromSql(DatabaseParameters parameters, boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        List<Map<String, String>> rows = new ArrayList<>();
        try {
            if (StringUtils.isNotBlank(parameters.driver)) Class.forName(parameters.driver);
            try (Connection connection = DriverManager.getConnection(parameters.url, parameters.user, parameters.password);
                    Statement statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery(parameters.sql)) {
                int count = resultSet.getMetaData().getColumnCount();
                while (resultSet.next()) {
                    Map<String, String> row = new HashMap<>();
                    for (int i = 1; i <= count; i++) {
                        row.put(resultSet.getMetaData().getColumnLabel(i), StringUtils.defaultString(resultSet.getString(i)));
                    }
                    rows.add(row);
                }
            }
        } catch (ClassNotFoundException | SQLException exception) {
            throw new ClientException("Database error: " + exception.getMessage());
        }
        return runLines(client.getRunFromLineList(), rows, continueOnError, quiet, simulate);
    }

    /** Runs the lines for each row of variables; without continue, the first failure stops the run. */
    protected String runLines(List<String> lines, List<Map<String, String>> rows, boolean continueOnError, boolean quiet,
            boolean simulate) throws ClientException {
        TrackingCounts tracking = new TrackingCounts();
        for (Map<String, String> row : rows) {
            client.getReplaceMap().putAll(row);
            for (String line : lines) {
                if (!tracking.noBad() && !continueOnError) break;
                line = client.findReplace(line);
                if (client.isActionLine(line, quiet)) {
                    if (client.doSingleRunLine(client.findReplace(client.updateLineWithCommon(line)), quiet, simulate)) {
                        tracking.addGood();
                    } else {
                        tracking.addBad();
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    public ActionHelp actionHelpForRun() {
        return new ActionHelp("run", "Run the action lines of --input parameters and of a file.", "input or file", RUN_OPTIONAL);
    }

    public ActionHelp actionHelpForRunIf() {
        return new ActionHelp("runIf", "Run the action lines only when the value matches the regex.", "value, regex, input or file", RUN_OPTIONAL);
    }

    public ActionHelp actionHelpForRunFromSql() {
        return new ActionHelp("runFromSql", "Run the action lines for each row of an SQL query, with each column as a replacement variable.",
            "database, sql, input or file", "driver, dbUser, dbPassword, " + RUN_OPTIONAL, "", "column labels of the query");
    }

    public ActionHelp actionHelpForRunFromCsv() {
        return new ActionHelp("runFromCsv", "Run the input action lines for each row of a CSV file with a header row, with each column as a replacement variable.",
            "file, input", RUN_OPTIONAL, "", "column headers of the file");
    }

    public ActionHelp actionHelpForRunFromList() {
        return new ActionHelp("runFromList", "Run the action lines for each entry of a comma separated list.",
            "list, input or file", RUN_OPTIONAL, "", "entry");
    }
}
