/*
 * Stand-in for the VME manager, the server that commands hypervisor hosts and cannot be had here.
 * It serves the manager's REST API over HTTPS on 127.0.0.1 from a data object whose keys are API
 * paths, so that VmeService runs against it. Start: VmeManagerStandIn <data file> <port>.
 */
package com.company.product.libs.vme.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.MultipartStream;

public class VmeManagerStandIn implements AutoCloseable {

    /** Self-signed key of the stand-in, relative to the project root. */
    static final String KEYSTORE = "stubs/standin.p12";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    private static final Pattern PART_FILE_NAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private final JsonObject data;
    private final HttpsServer server;
    private final Map<String, Instant> accessTokens = new HashMap<>();
    private final List<String> refreshTokens = new ArrayList<>();
    /** Files uploaded to each archive bucket, by their path within the bucket. */
    private final Map<String, Map<String, byte[]>> bucketFiles = new HashMap<>();
    private int refreshGrants;

    public static void main(String[] args) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        VmeManagerStandIn standIn = new VmeManagerStandIn(data, Integer.parseInt(args[1]));
        System.out.println("VME manager stand-in listening on https://127.0.0.1:" + standIn.getPort());
    }

    /**
     * Starts serving {@code data} on 127.0.0.1; port 0 takes a free port.
     */
    public VmeManagerStandIn(JsonObject data, int port) throws Exception {
        this.data = data;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(KEYSTORE))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** How many times a refresh token was exchanged for a new access token. */
    public synchronized int getRefreshGrants() {
        return refreshGrants;
    }

    @Override
    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private record Answer(int status, JsonElement body) {
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            if (path.equals("/oauth/token") && method.equals("POST")) {
                parseForm(new String(body, StandardCharsets.UTF_8)).forEach((k, v) -> query.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
                answer = token(query);
            } else if (!path.startsWith("/api/")) {
                answer = failure(404, "Not found: " + path);
            } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer = new Answer(401, object("error", "unauthorized"));
            } else {
                answer = api(method, path, query, body, exchange.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (Exception e) {
            answer = failure(500, String.valueOf(e));
        }
        byte[] out = answer.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status(), out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized Answer token(Map<String, List<String>> params) {
        String grant = first(params, "grant_type");
        boolean granted = false;
        if ("password".equals(grant)) {
            for (JsonElement user : data.getAsJsonArray("users")) {
                JsonObject u = user.getAsJsonObject();
                granted |= u.get("username").getAsString().equals(first(params, "username"))
                        && u.get("password").getAsString().equals(first(params, "password"));
            }
        } else if ("refresh_token".equals(grant) && refreshTokens.remove(first(params, "refresh_token"))) {
            granted = true;
            refreshGrants++;
        }
        if (!granted) {
            JsonObject refused = object("error", "invalid_grant");
            refused.addProperty("error_description", "Bad credentials");
            return new Answer(400, refused);
        }
        long validity = data.has("tokenValiditySeconds") ? data.get("tokenValiditySeconds").getAsLong() : 7200;
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, Instant.now().plusSeconds(validity));
        refreshTokens.add(refresh);
        JsonObject issued = object("access_token", access);
        issued.addProperty("token_type", "bearer");
        issued.addProperty("refresh_token", refresh);
        issued.addProperty("expires_in", validity);
        return new Answer(200, issued);
    }

    private synchronized boolean authorized(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        Instant expiry = accessTokens.get(header.substring("Bearer ".length()));
        return expiry != null && Instant.now().isBefore(expiry);
    }

    private synchronized Answer api(String method, String path, Map<String, List<String>> query, byte[] body,
                                    String contentType) throws Exception {
        if (data.has(path)) {
            JsonObject value = data.getAsJsonObject(path);
            String listKey = listKey(value);
            if (method.equals("GET")) {
                return new Answer(200, listKey == null ? value : page(value, listKey, query));
            }
            if (method.equals("POST") && listKey != null) {
                return create(value.getAsJsonArray(listKey), JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            }
            return failure(405, method + " is not allowed on " + path);
        }
        // <list path>/<id>[/<action>[/<argument>]]
        String prefix = path;
        while (prefix.lastIndexOf('/') > 0 && !(data.has(prefix) && listKey(data.getAsJsonObject(prefix)) != null)) {
            prefix = prefix.substring(0, prefix.lastIndexOf('/'));
        }
        if (!data.has(prefix)) {
            return failure(404, "Not found: " + path);
        }
        String listKey = listKey(data.getAsJsonObject(prefix));
        JsonArray rows = data.getAsJsonObject(prefix).getAsJsonArray(listKey);
        String singular = listKey.endsWith("sses") ? listKey.substring(0, listKey.length() - 2) : listKey.substring(0, listKey.length() - 1);
        String[] parts = path.substring(prefix.length() + 1).split("/", 3);
        JsonObject row = findRow(rows, parts[0]);
        if (row == null) {
            return method.equals("GET") && parts.length == 1
                    ? failure(404, singular + " " + parts[0] + " not found")
                    : failure(400, singular + " " + parts[0] + " does not exist");
        }
        String action = method + " " + (parts.length > 1 ? parts[1] : "");
        switch (action) {
            case "GET ":
                return new Answer(200, object(singular, row));
            case "PUT ":
                JsonObject changes = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                changes.get(changes.keySet().iterator().next()).getAsJsonObject().entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
                return new Answer(200, object(singular, row));
            case "DELETE ":
                rows.remove(row);
                return new Answer(200, object("success", true));
            case "POST execute":
                return execute(row, first(query, "serverId"));
            case "POST upload":
                return upload(row, body, contentType);
            case "GET list-files":
                JsonArray files = new JsonArray();
                bucketFiles.getOrDefault(parts[0], Map.of()).forEach((name, content) -> {
                    JsonObject file = object("name", name);
                    file.addProperty("size", content.length);
                    files.add(file);
                });
                return new Answer(200, object("files", files));
            case "DELETE file":
                Map<String, byte[]> bucket = bucketFiles.getOrDefault(parts[0], new HashMap<>());
                return parts.length == 3 && bucket.remove(parts[2]) != null
                        ? new Answer(200, object("success", true))
                        : failure(400, "File " + (parts.length == 3 ? parts[2] : "") + " does not exist");
            default:
                return failure(404, "Not found: " + method + " " + path);
        }
    }

    /** The member of a value that makes it a list: its one array, or null. */
    private static String listKey(JsonObject value) {
        String key = null;
        for (Map.Entry<String, JsonElement> member : value.entrySet()) {
            if (member.getValue().isJsonArray()) {
                if (key != null) {
                    return null;
                }
                key = member.getKey();
            }
        }
        return key;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JsonObject page(JsonObject value, String listKey, Map<String, List<String>> query) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : value.getAsJsonArray(listKey)) {
            boolean matches = true;
            for (Map.Entry<String, List<String>> param : query.entrySet()) {
                if (!List.of("max", "offset", "sort", "direction").contains(param.getKey())) {
                    matches &= param.getValue().stream().anyMatch(v -> sameValue(row.getAsJsonObject().get(param.getKey()), v));
                }
            }
            if (matches) {
                rows.add(row.getAsJsonObject());
            }
        }
        String sort = first(query, "sort");
        if (sort != null) {
            Comparator<JsonObject> order = Comparator.comparing(row -> (Comparable) sortKey(row.get(sort)),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort("desc".equalsIgnoreCase(first(query, "direction")) ? order.reversed() : order);
        }
        int offset = Math.min(rows.size(), query.containsKey("offset") ? Integer.parseInt(first(query, "offset")) : 0);
        int max = query.containsKey("max") ? Integer.parseInt(first(query, "max")) : rows.size();
        JsonArray selected = new JsonArray();
        rows.subList(offset, Math.min(rows.size(), offset + max)).forEach(selected::add);
        JsonObject answer = value.deepCopy();
        answer.add(listKey, selected);
        JsonObject meta = new JsonObject();
        meta.addProperty("offset", offset);
        meta.addProperty("max", max);
        meta.addProperty("size", selected.size());
        meta.addProperty("total", rows.size());
        answer.add("meta", meta);
        return answer;
    }

    private static boolean sameValue(JsonElement field, String wanted) {
        if (field == null || !field.isJsonPrimitive()) {
            return false;
        }
        if (field.getAsJsonPrimitive().isNumber()) {
            try {
                return field.getAsDouble() == Double.parseDouble(wanted);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return field.getAsString().equals(wanted);
    }

    private static Comparable<?> sortKey(JsonElement field) {
        if (field == null || !field.isJsonPrimitive()) {
            return null;
        }
        return field.getAsJsonPrimitive().isNumber() ? (Comparable<?>) field.getAsDouble() : field.getAsString();
    }

    private static JsonObject findRow(JsonArray rows, String id) {
        for (JsonElement row : rows) {
            if (sameValue(row.getAsJsonObject().get("id"), id)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    private Answer create(JsonArray rows, JsonObject request) {
        String wrapper = request.keySet().iterator().next();
        JsonObject row = request.getAsJsonObject(wrapper).deepCopy();
        JsonElement name = row.get("name");
        if (name == null || name.isJsonNull() || name.getAsString().isBlank()) {
            JsonObject refused = failure(400, "Unable to save " + wrapper).body().getAsJsonObject();
            refused.add("errors", object("name", "Please enter a name"));
            return new Answer(400, refused);
        }
        row.addProperty("id", nextId(rows));
        rows.add(row);
        return new Answer(200, object(wrapper, row));
    }

    private static long nextId(JsonArray rows) {
        long max = 0;
        for (JsonElement row : rows) {
            max = Math.max(max, row.getAsJsonObject().get("id").getAsLong());
        }
        return max + 1;
    }

    private Answer upload(JsonObject bucket, byte[] body, String contentType) throws IOException {
        Matcher boundary = BOUNDARY.matcher(String.valueOf(contentType));
        if (!boundary.find()) {
            return failure(400, "A multipart upload is required");
        }
        MultipartStream parts = new MultipartStream(new ByteArrayInputStream(body),
                boundary.group(1).getBytes(StandardCharsets.ISO_8859_1), 4096, null);
        String fileName = null;
        String filePath = "";
        byte[] content = null;
        for (boolean next = parts.skipPreamble(); next; next = parts.readBoundary()) {
            String headers = parts.readHeaders();
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            parts.readBodyData(part);
            Matcher name = PART_NAME.matcher(headers);
            Matcher file = PART_FILE_NAME.matcher(headers);
            if (file.find()) {
                fileName = file.group(1);
                content = part.toByteArray();
            } else if (name.find() && name.group(1).equals("filePath")) {
                filePath = part.toString(StandardCharsets.UTF_8).replaceAll("^/+|/+$", "");
            }
        }
        if (content == null) {
            return failure(400, "The upload has no file");
        }
        String key = filePath.isEmpty() ? fileName : filePath + "/" + fileName;
        bucketFiles.computeIfAbsent(bucket.get("id").getAsString(), k -> new LinkedHashMap<>()).put(key, content);
        JsonObject answer = object("success", true);
        answer.addProperty("file", key);
        return new Answer(200, answer);
    }

    /**
     * Runs the task's script with bash, on this machine, for the server named by serverId, and
     * records the process and the job execution of that run.
     */
    private Answer execute(JsonObject task, String serverId) throws Exception {
        if (serverId == null || findRow(rows("/api/servers"), serverId) == null) {
            return failure(400, "Server " + serverId + " does not exist");
        }
        JsonObject options = task.getAsJsonObject("taskOptions");
        byte[] script = options.has("script") ? options.get("script").getAsString().getBytes(StandardCharsets.UTF_8) : archiveFile(options.get("archiveFile").getAsString());
        if (script == null) {
            return failure(400, "Archive file " + options.get("archiveFile").getAsString() + " does not exist");
        }
        Path file = Files.createTempFile("standin-task", ".sh");
        Path out = Files.createTempFile("standin-task", ".out");
        Path err = Files.createTempFile("standin-task", ".err");
        List<String> command = new ArrayList<>(List.of("bash", file.toString()));
        if (options.has("scriptArguments")) {
            command.addAll(Arrays.asList(options.get("scriptArguments").getAsString().trim().split("\\s+")));
        }
        boolean success;
        try {
            Files.write(file, script);
            Process run = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
            success = run.waitFor(60, TimeUnit.SECONDS) && run.exitValue() == 0;
            run.destroyForcibly();
            JsonObject event = object("output", Files.readString(out));
            event.addProperty("error", Files.readString(err));
            JsonArray events = new JsonArray();
            events.add(event);
            JsonArray processes = rows("/api/processes");
            JsonArray executions = rows("/api/job-executions");
            JsonObject process = object("id", nextId(processes));
            process.addProperty("taskId", task.get("id").getAsLong());
            process.addProperty("serverId", Long.parseLong(serverId));
            process.addProperty("status", success ? "complete" : "failed");
            process.add("events", events);
            process.add("output", event.get("output"));
            process.add("error", event.get("error"));
            processes.add(process);
            JsonObject processRef = object("id", process.get("id"));
            processRef.add("status", process.get("status"));
            JsonObject execution = object("id", nextId(executions));
            execution.addProperty("status", success ? "success" : "failed");
            execution.add("process", processRef);
            executions.add(execution);
            return new Answer(200, object("jobExecution", object("id", execution.get("id"))));
        } finally {
            Files.delete(file);
            Files.delete(out);
            Files.delete(err);
        }
    }

    /** The uploaded file that {@code <bucket name>/<path within the bucket>} names, or null. */
    private byte[] archiveFile(String archiveFile) {
        for (JsonElement bucket : rows("/api/archives/buckets")) {
            String prefix = bucket.getAsJsonObject().get("name").getAsString() + "/";
            Map<String, byte[]> files = bucketFiles.get(bucket.getAsJsonObject().get("id").getAsString());
            if (archiveFile.startsWith(prefix) && files != null && files.containsKey(archiveFile.substring(prefix.length()))) {
                return files.get(archiveFile.substring(prefix.length()));
            }
        }
        return null;
    }

    private JsonArray rows(String path) {
        JsonObject value = data.getAsJsonObject(path);
        return value.getAsJsonArray(listKey(value));
    }

    private static Answer failure(int status, String message) {
        JsonObject body = object("success", false);
        body.addProperty("msg", message);
        return new Answer(status, body);
    }

    private static JsonObject object(String key, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof JsonElement) {
            object.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            object.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            object.addProperty(key, (Boolean) value);
        } else {
            object.addProperty(key, (String) value);
        }
        return object;
    }

    private static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
