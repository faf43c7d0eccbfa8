// Stand-in: replaces the shared command-line framework that the UPM client is built on, which can't be had here.
package org.swift.common.cli;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.swift.common.cli.CliClient.ClientException;

/** Reading of json-simple structures. */
public class JsonUtils {

    /** The JSON object of the text; an empty object for blank text. */
    public static JSONObject getJson(String text) throws ClientException {
        if (StringUtils.isBlank(text)) return new JSONObject();
        try {
            Object value = new JSONParser().parse(text);
            if (value instanceof JSONObject) return (JSONObject) value;
        } catch (ParseException exception) {
            // reported below
        }
        throw new ClientException("Response is not a JSON object: " + StringUtils.abbreviate(text, 200));
    }

    /** The value at the path of field names, or null where the path ends. */
    public static Object getObject(JSONObject json, String... path) {
        Object value = json;
        for (String name : path) {
            if (!(value instanceof JSONObject)) return null;
            value = ((JSONObject) value).get(name);
        }
        return value;
    }

    public static String getStringOrNull(JSONObject json, String... path) {
        Object value = getObject(json, path);
        return value == null ? null : value.toString();
    }

    /** The value at the path as text; an empty string where there is none. */
    public static String getString(JSONObject json, String... path) {
        return StringUtils.defaultString(getStringOrNull(json, path));
    }

    /** The array at the path; an empty array where there is none. */
    public static JSONArray getJsonArray(JSONObject json, String... path) {
        Object value = getObject(json, path);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }
}
