// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.helpers.DateFormatHelper;
import org.swift.common.cli.helpers.RunHelper;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

/** A command-line client: its parameters, their parsing, the action's result and the action lines of the run actions. */
public class CliClient {

    /** The process status of a client's work. */
    public enum ExitCode {
        SUCCESS(0), FAILURE(1);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static class ClientException extends Exception {
        public ClientException(String message) {
            super(message);
        }
    }

    public static class InvalidActionClientException extends ClientException {
        public InvalidActionClientException(String message) {
            super(message);
        }
    }

    /** A failure that the remote server reported. */
    public static class RemoteRestException extends Exception {
        public RemoteRestException(String message) {
            super(message);
        }
    }

    /** HTTP 400. */
    public static class RemoteInvalidRequestException extends RemoteRestException {
        public RemoteInvalidRequestException(String message) {
            super(message);
        }
    }

    /** HTTP 401. */
    public static class RemoteNotAuthorizedException extends RemoteRestException {
        public RemoteNotAuthorizedException(String message) {
            super(message);
        }
    }

    /** HTTP 403. */
    public static class RemoteDisallowedException extends RemoteRestException {
        public RemoteDisallowedException(String message) {
            super(message);
        }
    }

    protected final Base base;
    protected final JSAP jsap = new JSAP();
    protected JSAPResult jsapResult;
    protected CliClient parentClient;
    protected Boolean verbose;

    public CliClient(Base base) {
        this.base = base;
        addParameters();
    }

    public static String getActionNotFoundMessage(String action) {
        return "Action '" + action + "' is not valid. Use --help to list the actions.";
    }

    /** Parses the arguments and runs the action that they name. */
    public ExitCode doWork(String[] args) {
        jsapResult = jsap.parse(args);
        if (!jsapResult.success() || jsapResult.userSpecified("help")) {
            for (Iterator<?> iterator = jsapResult.getErrorMessageIterator(); iterator.hasNext();) {
                System.err.println("Error: " + iterator.next());
            }
            getOut().println(getUsage());
            return jsapResult.success() ? ExitCode.SUCCESS : ExitCode.FAILURE;
        }
        try {
            String message = handleRequest(getRequiredString("action"));
            if (StringUtils.isNotEmpty(message)) getOut().println(message);
            return ExitCode.SUCCESS;
        } catch (ClientException | RemoteRestException exception) {
            System.err.println(exception.getMessage());
            return ExitCode.FAILURE;
        }
    }

    public String handleRequest(String action) throws ClientException, RemoteRestException {
        throw new InvalidActionClientException(getActionNotFoundMessage(action));
    }

    protected void addActionHelp(List<ActionHelp> list) {
    }

    protected String getUsage() {
        List<ActionHelp> list = new ArrayList<>();
        addActionHelp(list);
        StringBuilder builder = new StringBuilder("Usage: --action <action> [parameters]\n\n").append(jsap.getHelp()).append("\nActions:\n");
        for (ActionHelp help : list) builder.append('\n').append(help).append('\n');
        return builder.toString();
    }

    public String getClientName() {
        return getClass().getSimpleName();
    }

    public String getClientInfo() {
        String version = getClass().getPackage().getImplementationVersion();
        return "Client: " + getClientName() + ", version: " + StringUtils.defaultString(version, "unknown (not run from the jar)");
    }

    public ActionHelp actionHelpForGetClientInfo() {
        return new ActionHelp("getClientInfo", "Get the client's name and version.", "", "");
    }

    // Parameters

    protected void addParameters() {
        addOption("action", "Requested operation to perform.");
        addOption("file", "File name, - for standard input where a file is read.");
        addOption("encoding", "Character encoding of files (default UTF-8).");
        addOption("url", "Address of a resource.");
        addOption("regex", "Regular expression that a whole name or value must match.");
        register(new FlaggedOption("limit").setLongFlag("limit").setStringParser(JSAP.INTEGER_PARSER)
            .setDefault(String.valueOf(Integer.MAX_VALUE)).setHelp("Maximum number of entries; no limit by default."));
        register(new FlaggedOption("outputFormat").setLongFlag("outputFormat").setStringParser(JSAP.INTEGER_PARSER)
            .setDefault("1").setHelp("Output format of list actions."));
        addOption("options", "Comma separated options, a name or name=value each.");
        addOption("columns", "Comma separated column names or numbers (from 1) to keep in CSV output.");
        addSwitch("append", "Append to the file instead of replacing it.");
        addSwitch("continue", "Continue after an error.");
        addSwitch("quiet", "Print less.");
        addSwitch("simulate", "Show what would be done without doing it.");
        addSwitch("verbose", "Print more.");
        addSwitch("debug", "Print debug information.");
        addSwitch("help", "Show this help.");
        register(new FlaggedOption("input").setLongFlag("input").setStringParser(JSAP.STRING_PARSER)
            .setAllowMultipleDeclarations(true).setHelp("An action line to run; may be given more than once."));
        addOption("common", "Parameters added to every action line.");
        addOption("findReplace", "Comma separated find:replace pairs applied to action lines.");
        addOption("findReplaceRegex", "Comma separated regex:replacement pairs applied to action lines.");
        addSwitch("clearFileBeforeAppend", "Empty a file that an action line appends to the first time in the run.");
        addOption("value", "Value to match against regex for runIf.");
        addOption("list", "Comma separated entries for runFromList.");
        addOption("driver", "JDBC driver class for runFromSql.");
        addOption("database", "JDBC URL of the database for runFromSql.");
        addOption("dbUser", "Database user for runFromSql.");
        addOption("dbPassword", "Database password for runFromSql.");
        addOption("sql", "SQL query for runFromSql.");
    }

    protected void register(Parameter parameter) {
        try {
            jsap.registerParameter(parameter);
        } catch (JSAPException exception) {
            throw new IllegalStateException(exception);
        }
    }

    protected void addOption(String name, String help) {
        register(new FlaggedOption(name).setLongFlag(name).setStringParser(JSAP.STRING_PARSER).setHelp(help));
    }

    protected void addSwitch(String name, String help) {
        register(new Switch(name).setLongFlag(name).setHelp(help));
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    public void setJsapResult(JSAPResult jsapResult) {
        this.jsapResult = jsapResult;
    }

    public String getStringOrNull(String name) {
        return jsapResult == null ? null : jsapResult.getString(name, null);
    }

    /** The parameter's value, or an empty string when it is not given. */
    public String getString(String name) {
        return StringUtils.defaultString(getStringOrNull(name));
    }

    /** The first non-blank value of the named parameters. */
    public String getRequiredString(String... names) throws ClientException {
        for (String name : names) {
            String value = getStringOrNull(name);
            if (StringUtils.isNotBlank(value)) return value;
        }
        throw new ClientException("Missing required parameter: " + String.join(" or ", names) + ".");
    }

    /** At least one of the named parameters must be given. */
    public void verifyRequired(String... names) throws ClientException {
        getRequiredString(names);
    }

    /** No file prefix is configured in this replacement: file names are used as given. */
    public String getFilePrefix() {
        return null;
    }

    public String getFileParameter() {
        return CliUtils.constructFileNameWithPrefix(getFilePrefix(), getString("file"));
    }

    /** The regex parameter, or null without one. */
    public Pattern getRegexPattern() throws ClientException {
        String regex = getStringOrNull("regex");
        try {
            return regex == null ? null : Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            throw new ClientException("Invalid regex: " + exception.getMessage());
        }
    }

    /** The text of the file, or of standard input for -. */
    public String getFileAsString(String fileName, String encoding) throws ClientException {
        if (!"-".equals(fileName)) return FileUtilities.getFileAsString(new File(fileName), encoding);
        try {
            return IOUtils.toString(System.in, Charset.forName(StringUtils.defaultIfBlank(encoding, "UTF-8")));
        } catch (IOException exception) {
            throw new ClientException("Unable to read standard input: " + exception.getMessage());
        }
    }

    protected Map<String, String> getOptions() {
        Map<String, String> options = new HashMap<>();
        for (String entry : getString("options").split(",")) {
            if (StringUtils.isNotBlank(entry)) {
                options.put(StringUtils.substringBefore(entry, "=").trim(), StringUtils.substringAfter(entry, "=").trim());
            }
        }
        return options;
    }

    public boolean hasOption(String name) {
        return getOptions().containsKey(name);
    }

    /** The value of name=value in the options, or null. */
    public String getOptionValue(String name) {
        return getOptions().get(name);
    }

    // Shared state

    public Base getBase() {
        return base;
    }

    public Map<String, String> getReplaceMap() {
        return base.replaceMap;
    }

    public PrintStream getOut() {
        return base.out;
    }

    public boolean getVerbose() {
        return verbose != null ? verbose : jsapResult != null && jsapResult.userSpecified("verbose");
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean getDebug() {
        return jsapResult != null && jsapResult.userSpecified("debug");
    }

    public DateFormatHelper getDateFormatHelper() {
        return new DateFormatHelper();
    }

    /** Makes this client take what it is not given from the client that made it. */
    public void cloneClient(CliClient client) {
        parentClient = client;
    }

    /** Makes a client of the named class share this client's base and parsed parameters. */
    public void setInfoForDelegatedClient(CliClient client) {
        client.setJsapResult(jsapResult);
        client.parentClient = this;
    }

    /** A client of the named class on the same base. */
    public CliClient getDelegatedClient(String className) throws ClientException {
        try {
            return (CliClient) Class.forName(className).getConstructor(Base.class).newInstance(base);
        } catch (ReflectiveOperationException | ClassCastException exception) {
            throw new ClientException("Unable to load client " + className + ": " + exception);
        }
    }

    /** A client of this class that takes the settings it is not given from this one. */
    public CliClient getNewClient() throws ClientException {
        CliClient client = getDelegatedClient(getClass().getName());
        client.cloneClient(this);
        return client;
    }

    // Output

    protected File getOutputFile() {
        String fileName = getFileParameter();
        return fileName.isEmpty() ? null : new File(fileName);
    }

    /** Whether output appends to the file: --append, unless the run empties the file the first time. */
    protected boolean isAppend(File file) {
        return jsapResult.userSpecified("append")
            && (base.clearedFiles == null || base.clearedFiles.contains(file.getAbsolutePath()));
    }

    /** Whether output goes to the end of a file that already has content. */
    public boolean isExistingFileWithAppend() {
        File file = getOutputFile();
        return file != null && isAppend(file) && file.length() > 0;
    }

    public String standardFinishNew(String message, String data) throws ClientException {
        return standardFinish(message, true, data);
    }

    /** CSV data: only the --columns when given. */
    public String standardFinishNew(String message, boolean hasData, StringBuilder builder) throws ClientException {
        String columns = getString("columns");
        return standardFinish(message, hasData, columns.isEmpty() ? builder.toString() : selectColumns(builder.toString(), columns));
    }

    /** The data goes to --file when given and the message says where; else the message and the data are returned. */
    protected String standardFinish(String message, boolean hasData, String data) throws ClientException {
        File file = getOutputFile();
        if (file == null) return hasData ? message + "\n" + StringUtils.stripEnd(data, "\n") : message;
        boolean append = isAppend(file);
        if (base.clearedFiles != null) base.clearedFiles.add(file.getAbsolutePath());
        try {
            FileUtils.writeStringToFile(file, data, StringUtils.defaultIfBlank(getString("encoding"), "UTF-8"), append);
        } catch (IOException exception) {
            throw new ClientException("Unable to write file " + file.getAbsolutePath() + ": " + exception.getMessage());
        }
        return message + (append ? " appended to file: " : " written to file: ") + file.getAbsolutePath();
    }

    /** The columns named by header or by number (from 1); without a header in the data, that of the file appended to. */
    protected String selectColumns(String data, String columns) throws ClientException {
        try {
            List<CSVRecord> records = CSVFormat.DEFAULT.parse(new StringReader(data)).getRecords();
            CSVRecord header = isExistingFileWithAppend()
                ? CSVFormat.DEFAULT.parse(new StringReader(FileUtilities.getFileAsString(getOutputFile(), getString("encoding")))).iterator().next()
                : records.isEmpty() ? null : records.get(0);
            List<String> names = header == null ? List.of() : header.toList();
            List<Integer> indexes = new ArrayList<>();
            for (String column : columns.split(",")) {
                int index = StringUtils.isNumeric(column.trim()) ? Integer.parseInt(column.trim()) - 1 : names.indexOf(column.trim());
                if (index < 0) throw new ClientException("Column '" + column.trim() + "' not found.");
                indexes.add(index);
            }
            StringBuilder builder = new StringBuilder();
            CSVPrinter printer = new CSVPrinter(builder, CSVFormat.DEFAULT.builder().setQuoteMode(QuoteMode.ALL).setRecordSeparator("\n").get());
            for (CSVRecord record : records) {
                List<String> row = new ArrayList<>();
                for (int index : indexes) row.add(index < record.size() ? record.get(index) : "");
                printer.printRecord(row);
            }
            return builder.toString();
        } catch (IOException exception) {
            throw new ClientException("Unable to select columns: " + exception.getMessage());
        }
    }

    // Run actions

    public RunHelper getRunHelper() {
        return new RunHelper(this);
    }

    /** Starts a run: with --clearFileBeforeAppend, files appended to are emptied the first time. */
    public void runFromSetUp() {
        base.clearedFiles = jsapResult.userSpecified("clearFileBeforeAppend") ? new HashSet<>() : null;
    }

    public RunHelper.DatabaseParameters getDatabaseParameters() throws ClientException {
        return new RunHelper.DatabaseParameters(getString("driver"), getRequiredString("database"), getString("dbUser"),
            getString("dbPassword"), getRequiredString("sql"));
    }

    /** The --input action lines, then the lines of --file. */
    public List<String> getRunFromLineList() throws ClientException {
        List<String> lines = new ArrayList<>(Arrays.asList(jsapResult.getStringArray("input")));
        String fileName = getFileParameter();
        if (!fileName.isEmpty()) lines.addAll(Arrays.asList(getFileAsString(fileName, getString("encoding")).split("\\R")));
        return lines;
    }

    /** Replaces @name@ from the replacement variables, then the --findReplace and --findReplaceRegex pairs. */
    public String findReplace(String line) {
        for (Map.Entry<String, String> entry : getReplaceMap().entrySet()) {
            line = line.replace("@" + entry.getKey() + "@", StringUtils.defaultString(entry.getValue()));
        }
        for (String pair : StringUtils.split(getString("findReplace"), ',')) {
            line = line.replace(StringUtils.substringBefore(pair, ":"), StringUtils.substringAfter(pair, ":"));
        }
        for (String pair : StringUtils.split(getString("findReplaceRegex"), ',')) {
            line = line.replaceAll(StringUtils.substringBefore(pair, ":"), StringUtils.substringAfter(pair, ":"));
        }
        return line;
    }

    /** Blank lines and lines that start with # are no action lines. */
    public boolean isActionLine(String line, boolean quiet) {
        return StringUtils.isNotBlank(line) && !line.trim().startsWith("#");
    }

    public String updateLineWithCommon(String line) {
        String common = getString("common");
        return common.isEmpty() ? line : line + " " + common;
    }

    /** Runs one action line on a new client; with simulate, only prints it. */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) throws ClientException {
        if (simulate || !quiet) getOut().println((simulate ? "Simulate: " : "Run: ") + line);
        return simulate || getNewClient().doWork(splitArguments(line)) == ExitCode.SUCCESS;
    }

    /** The counts of the run; an exception when any action failed. */
    public String getRunActionCompletionMessage(TrackingCounts tracking, boolean quiet) throws ClientException {
        String message = "Run completed" + (tracking.noBad() ? " successfully. " : " with errors. ")
            + tracking.getGoodCount() + " actions were successful, " + tracking.getBadCount() + " failed.";
        if (!tracking.noBad()) throw new ClientException(message);
        return message;
    }

    /** Arguments of an action line: separated by white space, grouped by single or double quotes. */
    protected static String[] splitArguments(String line) {
        List<String> args = new ArrayList<>();
        StringBuilder current = null;
        char quote = 0;
        for (char c : line.toCharArray()) {
            if (quote != 0 && c == quote) {
                quote = 0;
            } else if (quote == 0 && (c == '"' || c == '\'')) {
                quote = c;
                if (current == null) current = new StringBuilder();
            } else if (quote == 0 && Character.isWhitespace(c)) {
                if (current != null) args.add(current.toString());
                current = null;
            } else {
                if (current == null) current = new StringBuilder();
                current.append(c);
            }
        }
        if (current != null) args.add(current.toString());
        return args.toArray(new String[0]);
    }
}
