// Stand-in: plays, on loopback, the server application that the UPM client talks to (its plugin manager's REST API
// with the license resources, and its application links manifest) and the Marketplace REST API, from the data files
// and settings in stubs/. It is no real server application, plugin manager or Marketplace.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Start: {@code java -cp target/upm-cli.jar standin.StandInServer [port]}, from the project's folder. */
@SuppressWarnings("unchecked")
public class StandInServer {
    static final String UPM = "/rest/plugins/1.0";
    static final String MARKETPLACE_DOWNLOAD = "https://marketplace.atlassian.com/download/plugins/";

    final Properties settings = new Properties();
    final Map<String, JSONObject> apps = new LinkedHashMap<>();
    final Map<String, String> licenses = new HashMap<>();
    final Map<String, String> licenseTokens = new HashMap<>();
    final Map<String, JSONObject> tasks = new HashMap<>();
    final Map<String, JSONObject> marketplace = new LinkedHashMap<>();
    String token;
    HttpServer server;

    public static void main(String[] args) throws Exception {
        StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8990);
        System.out.println("Stand-in server on http://localhost:" + standIn.getPort());
    }

    /** Starts a stand-in with the data of stubs/ on the port (0 for a free one). */
    public static StandInServer start(int port) throws Exception {
        StandInServer standIn = new StandInServer();
        try (Reader reader = new FileReader("stubs/standin.properties")) {
            standIn.settings.load(reader);
        }
        for (Object app : (JSONArray) read("stubs/upm-apps.json").get("plugins")) {
            standIn.apps.put((String) ((JSONObject) app).get("key"), (JSONObject) app);
        }
        for (Object addon : (JSONArray) read("stubs/marketplace.json").get("addons")) {
            standIn.marketplace.put((String) ((JSONObject) addon).get("key"), (JSONObject) addon);
        }
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.setExecutor(Executors.newCachedThreadPool());
        standIn.server.start();
        return standIn;
    }

    static JSONObject read(String fileName) throws Exception {
        try (Reader reader = new FileReader(fileName, StandardCharsets.UTF_8)) {
            return (JSONObject) new JSONParser().parse(reader);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith(UPM)) {
                // Every plugin manager call is checked here against the single user and password
                // from standin.properties, by Basic authentication only, while a real server
                // application checks the user against its own user directory and requires
                // administrator rights.
                String expected = settings.getProperty("user") + ":" + settings.getProperty("password");
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (!("Basic " + Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
                    send(exchange, 401, error("Not authorized."));
                } else if (path.equals(UPM + "/") && "POST".equals(exchange.getRequestMethod())) {
                    install(exchange, body);
                } else {
                    synchronized (this) {
                        upm(exchange, path.substring(UPM.length()), body);
                    }
                }
            } else if (path.equals("/rest/applinks/1.0/manifest")) {
                JSONObject manifest = new JSONObject();
                manifest.put("typeId", settings.getProperty("application"));
                manifest.put("name", settings.getProperty("applicationName"));
                manifest.put("version", settings.getProperty("applicationVersion"));
                send(exchange, 200, manifest);
            } else if (path.startsWith("/rest/2/addons/")) {
                marketplace(exchange, path.substring("/rest/2/addons/".length()));
            } else if (path.startsWith("/download/plugins/")) {
                byte[] jar = download(path.substring("/download/plugins/".length()));
                send(exchange, jar == null ? 404 : 200, jar == null ? "Not found.".getBytes() : jar, "application/java-archive");
            } else {
                send(exchange, 404, error("Not found: " + path));
            }
        } catch (Exception exception) {
            send(exchange, 500, error(exception.toString()));
        } finally {
            exchange.close();
        }
    }

    void upm(HttpExchange exchange, String path, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        if (path.equals("/") && method.equals("GET")) {
            JSONArray plugins = new JSONArray();
            for (JSONObject app : apps.values()) plugins.add(withLinks(app));
            JSONObject list = new JSONObject();
            list.put("plugins", plugins);
            token = UUID.randomUUID().toString();
            exchange.getResponseHeaders().set("upm-token", token);
            send(exchange, 200, list);
        } else if (path.startsWith("/pending/") && tasks.containsKey(path.substring(9))) {
            JSONObject task = tasks.get(path.substring(9));
            if (task.get("key") == null) {
                send(exchange, 200, task);
            } else {
                exchange.getResponseHeaders().set("Location", UPM + "/" + task.get("key") + "-key");
                send(exchange, 303, new JSONObject());
            }
        } else if (path.equals("/license-tokens") && method.equals("POST")) {
            JSONObject json = (JSONObject) new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
            String value = String.valueOf(json.get("token"));
            if (value.length() != 8) {
                send(exchange, 400, error("Invalid license token."));
            } else {
                licenseTokens.put(String.valueOf(json.get("pluginKey")), value);
                send(exchange, 201, json);
            }
        } else if (path.startsWith("/license-tokens/") && method.equals("DELETE")) {
            boolean removed = licenseTokens.remove(appKey(path.substring(15))) != null;
            send(exchange, removed ? 204 : 404, removed ? new JSONObject() : error("No license token."));
        } else if (path.endsWith("-key/license") && apps.containsKey(appKey(path.substring(0, path.length() - 8)))) {
            license(exchange, appKey(path.substring(0, path.length() - 8)), body);
        } else if (apps.containsKey(appKey(path))) {
            String key = appKey(path);
            if (method.equals("PUT")) {
                JSONObject json = (JSONObject) new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
                apps.get(key).put("enabled", Boolean.parseBoolean(String.valueOf(json.get("enabled"))));
            } else if (method.equals("DELETE")) {
                apps.remove(key);
                licenses.remove(key);
                send(exchange, 204, new JSONObject());
                return;
            }
            send(exchange, 200, withLinks(apps.get(key)));
        } else {
            send(exchange, 404, error("Not found: " + path));
        }
    }

    /** The key of a path /key-key, or null. */
    static String appKey(String path) {
        return path.endsWith("-key") ? path.substring(1, path.length() - 4) : null;
    }

    static JSONObject withLinks(JSONObject app) {
        JSONObject json = new JSONObject(app);
        JSONObject links = new JSONObject();
        links.put("self", UPM + "/" + app.get("key") + "-key");
        json.put("links", links);
        return json;
    }

    static JSONObject error(String message) {
        JSONObject json = new JSONObject();
        json.put("errorMessage", message);
        return json;
    }

    void license(HttpExchange exchange, String key, byte[] body) throws Exception {
        if (exchange.getRequestMethod().equals("PUT")) {
            JSONObject json = (JSONObject) new JSONParser().parse(new String(body, StandardCharsets.UTF_8));
            String raw = String.valueOf(json.get("rawLicense"));
            if (licenseFields(raw) == null) {
                send(exchange, 400, error("Invalid license."));
                return;
            }
            licenses.put(key, raw.trim());
        } else if (exchange.getRequestMethod().equals("DELETE")) {
            licenses.remove(key);
        }
        JSONObject json = new JSONObject();
        json.put("pluginKey", key);
        String raw = licenses.get(key);
        if (raw != null) {
            Map<String, String> fields = licenseFields(raw);
            json.put("rawLicense", raw);
            json.put("evaluation", Boolean.parseBoolean(fields.get("Evaluation")));
            if (fields.containsKey("NumberOfUsers")) json.put("maximumNumberOfUsers", Integer.parseInt(fields.get("NumberOfUsers")));
            LocalDate expiry = fields.containsKey("ExpiryDate") ? LocalDate.parse(fields.get("ExpiryDate")) : null;
            if (expiry != null) json.put("expiryDate", expiry.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            json.put("valid", expiry == null || !expiry.isBefore(LocalDate.now()));
        }
        send(exchange, 200, json);
    }

    /** The name=value lines of a license: Base64 text, white space ignored; null when it is no license. */
    static Map<String, String> licenseFields(String raw) {
        Map<String, String> fields = new HashMap<>();
        try {
            // A license here is only Base64 text of name=value lines, with no signature check, so
            // any such text whose NumberOfUsers and ExpiryDate parse is accepted; licenses on a
            // real server application are signed, and the plugin manager rejects one whose
            // signature does not verify.
            String text = new String(Base64.getDecoder().decode(raw.replaceAll("\\s", "")), StandardCharsets.UTF_8);
            for (String line : text.split("\\R")) {
                if (line.isBlank()) continue;
                if (!line.contains("=")) return null;
                fields.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            }
            if (fields.containsKey("NumberOfUsers")) Integer.parseInt(fields.get("NumberOfUsers"));
            if (fields.containsKey("ExpiryDate")) LocalDate.parse(fields.get("ExpiryDate"));
        } catch (RuntimeException exception) {
            return null;
        }
        return fields.isEmpty() ? null : fields;
    }

    /** Install from a multipart part "plugin" or from {"pluginUri": ...}, with the last token handed out. */
    void install(HttpExchange exchange, byte[] body) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        synchronized (this) {
            if (token == null || query == null || !query.contains("token=" + token)) {
                send(exchange, 403, error("Invalid token."));
                return;
            }
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] artifact;
        try {
            if (contentType.startsWith("multipart/")) {
                artifact = multipartPart(body, contentType.substring(contentType.indexOf("boundary=") + 9), "plugin");
            } else {
                String uri = String.valueOf(((JSONObject) new JSONParser().parse(new String(body, StandardCharsets.UTF_8))).get("pluginUri"));
                // A Marketplace download address is answered from marketplace.json without any
                // network call, whereas the plugin manager fetches the artifact from Marketplace.
                if (uri.startsWith(MARKETPLACE_DOWNLOAD)) {
                    artifact = download(uri.substring(MARKETPLACE_DOWNLOAD.length()));
                } else {
                    try (InputStream stream = new URL(uri).openStream()) {
                        artifact = stream.readAllBytes();
                    }
                }
            }
        } catch (IOException exception) {
            artifact = null;
        }
        // The install is already finished before the 202 reply, so the first poll of the pending
        // task shows the result; with the plugin manager a task can stay pending for some time.
        synchronized (this) {
            String id = String.valueOf(tasks.size() + 1);
            JSONObject status = new JSONObject();
            JSONObject descriptor = artifact == null ? null : descriptor(artifact);
            status.put("done", descriptor == null);
            if (artifact == null) {
                status.put("subCode", "upm.install.artifact.unreadable");
            } else if (descriptor == null) {
                status.put("subCode", "upm.install.descriptor.missing");
            } else {
                String key = (String) descriptor.get("key");
                JSONObject installed = apps.get(key);
                // Like the plugin manager, the stand-in does not downgrade an installed app.
                if (installed == null || compareVersions((String) installed.get("version"), (String) descriptor.get("version")) <= 0) {
                    apps.put(key, descriptor);
                }
            }
            JSONObject task = new JSONObject();
            JSONObject links = new JSONObject();
            links.put("self", UPM + "/pending/" + id);
            task.put("links", links);
            task.put("status", status);
            // A task that installed an app keeps the app, so that its status redirects to it; a failed one, its status.
            tasks.put(id, descriptor == null ? task : descriptor);
            send(exchange, 202, task);
        }
    }

    static int compareVersions(String first, String second) {
        String[] a = first.split("\\D+");
        String[] b = second.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int compare = Long.compare(i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0, i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0);
            if (compare != 0) return compare;
        }
        return 0;
    }

    static byte[] multipartPart(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                return part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /** The app of the atlassian-plugin.xml in a jar, or in a jar inside an obr; null without one. */
    static JSONObject descriptor(byte[] artifact) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(artifact))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                JSONObject app = entry.getName().endsWith(".jar") ? descriptor(zip.readAllBytes()) : null;
                if (entry.getName().equals("atlassian-plugin.xml")) {
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes())).getDocumentElement();
                    app = new JSONObject();
                    app.put("key", root.getAttribute("key"));
                    app.put("name", root.getAttribute("name"));
                    NodeList versions = root.getElementsByTagName("version");
                    app.put("version", versions.getLength() > 0 ? versions.item(0).getTextContent().trim() : "");
                    app.put("enabled", true);
                    app.put("userInstalled", true);
                    boolean licensing = false;
                    NodeList params = root.getElementsByTagName("param");
                    for (int i = 0; i < params.getLength(); i++) {
                        Element param = (Element) params.item(i);
                        licensing |= "atlassian-licensing-enabled".equals(param.getAttribute("name")) && "true".equals(param.getTextContent().trim());
                    }
                    app.put("usesLicensing", licensing);
                }
                if (app != null) return app;
            }
        }
        return null;
    }

    /** A plugin jar with an atlassian-plugin.xml for the app. */
    public static byte[] pluginJar(String key, String name, String version, boolean licensing) throws IOException {
        String xml = "<atlassian-plugin key=\"" + key + "\" name=\"" + name + "\" plugins-version=\"2\">\n  <plugin-info>\n    <version>"
            + version + "</version>\n" + (licensing ? "    <param name=\"atlassian-licensing-enabled\">true</param>\n" : "")
            + "  </plugin-info>\n</atlassian-plugin>\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("atlassian-plugin.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The jar of a Marketplace version, from a path key/version/buildNumber; null when there is none. */
    byte[] download(String path) throws IOException {
        String[] parts = path.split("/version/");
        JSONObject addon = marketplace.get(parts[0]);
        for (Object version : addon == null || parts.length < 2 ? new JSONArray() : (JSONArray) addon.get("versions")) {
            JSONObject json = (JSONObject) version;
            if (String.valueOf(json.get("buildNumber")).equals(parts[1])) {
                // The jar is built here with only a descriptor, and its app counts as licensed
                // whenever the version's paymentModel is anything but free, whereas Marketplace
                // serves the vendor's real artifact.
                return pluginJar(parts[0], (String) addon.get("name"), (String) json.get("name"), !"free".equals(json.get("paymentModel")));
            }
        }
        return null;
    }

    /** /rest/2/addons/key, with the newest version embedded, and /rest/2/addons/key/versions, newest first. */
    void marketplace(HttpExchange exchange, String path) throws IOException {
        JSONObject addon = marketplace.get(path.replaceFirst("/versions$", ""));
        if (addon == null) {
            send(exchange, 404, error("App not found."));
            return;
        }
        JSONArray versions = (JSONArray) addon.get("versions");
        JSONObject embedded = new JSONObject();
        JSONObject json = new JSONObject();
        if (path.endsWith("/versions")) {
            // All versions come back in one reply with no paging, whereas Marketplace pages the
            // results of its versions resource.
            embedded.put("versions", versions);
        } else {
            json.put("key", addon.get("key"));
            json.put("name", addon.get("name"));
            embedded.put("version", versions.get(0));
        }
        json.put("_embedded", embedded);
        send(exchange, 200, json);
    }

    static void send(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, json.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static void send(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, code == 204 ? -1 : body.length);
        if (code != 204) exchange.getResponseBody().write(body);
    }
}
