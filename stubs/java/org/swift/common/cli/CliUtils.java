// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.CliClient.ClientException;

/** Small utilities shared by the clients. */
public class CliUtils {

    /** Query string of the parameters: starts with '&' when appended to an existing query, else with '?'. */
    public static String generateParameterString(Map<String, String> parameters, boolean append) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.append(builder.length() == 0 && !append ? '?' : '&')
                .append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return builder.toString();
    }

    public static String quoteString(String value) {
        return "'" + value + "'";
    }

    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /** URL-decoded text, or the text as given when it is not URL-encoded. */
    public static String decode(String value) {
        try {
            return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            return value;
        }
    }

    public static void verifyUrl(String url) throws ClientException {
        try {
            new URL(url).toURI();
        } catch (MalformedURLException | java.net.URISyntaxException exception) {
            throw new ClientException("Invalid url: " + url + ". " + exception.getMessage());
        }
    }

    public static int getInteger(String value, int defaultValue) {
        try {
            return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }

    /** A relative file name with the prefix put before it; standard input (-) and absolute names stay as given. */
    public static String constructFileNameWithPrefix(String prefix, String fileName) {
        if (StringUtils.isBlank(prefix) || StringUtils.isBlank(fileName) || "-".equals(fileName)
                || new File(fileName).isAbsolute()) {
            return fileName;
        }
        return prefix + fileName;
    }

    /** The text with password values masked. */
    public static String hidePassword(String text) {
        return text == null ? null : text.replaceAll("(?i)(password=)[^&\\s]*", "$1***");
    }

    /** A CSV cell: the value in double quotes, with inner double quotes doubled. */
    public static void appendDoubleQuoteString(StringBuilder builder, String value) {
        builder.append('"').append(StringUtils.defaultString(value).replace("\"", "\"\"")).append('"');
    }

    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, String value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }

    /** Empty CSV cells, each after a comma. */
    public static void appendEmptyFields(StringBuilder builder, int count) {
        for (int i = 0; i < count; i++) builder.append(",\"\"");
    }
}
