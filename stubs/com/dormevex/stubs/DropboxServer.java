/*
 * STAND-IN for Dropbox's servers (api.dropboxapi.com, content.dropboxapi.com), which can't be
 * reached here. A local HTTP server on 127.0.0.1 keeps the files it is sent in a folder and answers
 * the v2 calls that DbxAccess makes: files/list_folder, files/list_folder/continue,
 * files/get_metadata, files/upload, files/download and files/delete_v2, in Dropbox's JSON shapes.
 * A file's time on disk is its client_modified. Only the token it issued is accepted. The real SDK
 * stays: its https requests to the two hosts are routed here by a URLStreamHandlerFactory.
 */
package com.dormevex.stubs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DropboxServer {
    /** The port the routed hosts go to; a system property, so every class loader reads the same. */
    public static final String PORT_PROPERTY = "dbxsync.stub.dropbox.port";
    /** Entries per list_folder page; more are reached through list_folder/continue. */
    public static final int PAGE_SIZE = 4;

    private static final JsonFactory JSON = new JsonFactory();
    private final File mRoot;
    private final String mToken = UUID.randomUUID().toString();
    private final HttpServer mServer;

    private DropboxServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/2/files/", this::handle);
        mServer.start();
    }

    /** Starts a server on a free port, keeping its files in root, and routes the SDK to it. */
    public static DropboxServer start(File root) throws IOException {
        DropboxServer server = new DropboxServer(root);
        routeDropboxHosts();
        System.setProperty(PORT_PROPERTY, Integer.toString(server.mServer.getAddress().getPort()));
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The access token a finished sign-in hands to the app. */
    public String issueToken() {
        return mToken;
    }

    /** The server's copy of a Dropbox path, e.g. "/Dormevex/NES/save/a.sav". */
    public File fileAt(String path) {
        return new File(mRoot, path);
    }

    // ---- routing ------------------------------------------------------------------------------

    private static synchronized void routeDropboxHosts() {
        if (System.getProperty(PORT_PROPERTY + ".routed") != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LocalHandler() : null);
        System.setProperty(PORT_PROPERTY + ".routed", "true");
    }

    private static class LocalHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String host = u.getHost();
            if (!host.equals("api.dropboxapi.com") && !host.equals("content.dropboxapi.com")) {
                throw new IOException("no route to " + host + " from this machine");
            }
            int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, u.getFile()).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return openConnection(u);
        }
    }

    // ---- requests -----------------------------------------------------------------------------

    private static class ApiError extends Exception {
        final int status;
        final String tag, lookup;

        ApiError(int status, String tag, String lookup) {
            super(tag + "/" + lookup);
            this.status = status;
            this.tag = tag;
            this.lookup = lookup;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!("Bearer " + mToken).equals(auth)) {
                throw new ApiError(401, "invalid_access_token", null);
            }
            byte[] body = readAll(ex.getRequestBody());
            String endpoint = ex.getRequestURI().getPath().substring("/2/files/".length());
            switch (endpoint) {
                case "upload":
                    sendJson(ex, upload(parse(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")), body));
                    break;
                case "download":
                    download(ex, parse(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")));
                    break;
                case "list_folder":
                    // The recursive argument is never read, so only direct children are listed,
                    // unlike Dropbox, whose list_folder walks the whole subtree when recursive is
                    // true.
                    sendJson(ex, listFolder(pathArg(parse(body)), 0));
                    break;
                case "list_folder/continue":
                    String[] cursor = new String(Base64.getUrlDecoder().decode(
                            (String) parse(body).get("cursor")), StandardCharsets.UTF_8).split("\n", 2);
                    sendJson(ex, listFolder(cursor[1], Integer.parseInt(cursor[0])));
                    break;
                case "get_metadata":
                    sendJson(ex, metadata(existing(pathArg(parse(body)), "path")));
                    break;
                case "delete_v2":
                    sendJson(ex, delete(pathArg(parse(body))));
                    break;
                default:
                    ex.sendResponseHeaders(404, -1);
            }
        } catch (ApiError e) {
            sendError(ex, e);
        } catch (Exception e) {
            byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, msg.length);
            ex.getResponseBody().write(msg);
        } finally {
            ex.close();
        }
    }

    private String listFolder(String path, int offset) throws IOException, ApiError {
        File dir = path.isEmpty() ? mRoot : existing(path, "path");
        if (!dir.isDirectory()) {
            throw new ApiError(409, "path", "not_folder");
        }
        File[] children = dir.listFiles();
        Arrays.sort(children);
        int end = Math.min(children.length, offset + PAGE_SIZE);
        String cursor = Base64.getUrlEncoder().encodeToString(
                (end + "\n" + path).getBytes(StandardCharsets.UTF_8));

        StringWriter out = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(out)) {
            g.writeStartObject();
            g.writeArrayFieldStart("entries");
            for (int i = offset; i < end; i++) {
                writeMetadata(g, children[i]);
            }
            g.writeEndArray();
            g.writeStringField("cursor", cursor);
            g.writeBooleanField("has_more", end < children.length);
            g.writeEndObject();
        }
        return out.toString();
    }

    private String upload(Map<String, Object> arg, byte[] content) throws IOException, ApiError {
        // The mode argument is not read, and an existing file is always replaced, unlike Dropbox,
        // whose default add mode reports a conflict when different content already sits at the
        // path.
        File f = fileAt(pathArg(arg));
        if (f.isDirectory()) {
            throw new ApiError(409, "path", "conflict");
        }
        f.getParentFile().mkdirs();
        File temp = new File(f.getPath() + ".upload");
        Files.write(temp.toPath(), content);
        Object modified = arg.get("client_modified");
        temp.setLastModified(modified == null ? System.currentTimeMillis() : parseTime((String) modified));
        Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return metadata(f);
    }

    private void download(HttpExchange ex, Map<String, Object> arg) throws IOException, ApiError {
        File f = existing(pathArg(arg), "path");
        if (f.isDirectory()) {
            throw new ApiError(409, "path", "not_file");
        }
        byte[] content = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Dropbox-API-Result", metadata(f));
        ex.sendResponseHeaders(200, content.length);
        ex.getResponseBody().write(content);
    }

    private String delete(String path) throws IOException, ApiError {
        File f = existing(path, "path_lookup");
        StringWriter out = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(out)) {
            g.writeStartObject();
            g.writeFieldName("metadata");
            writeMetadata(g, f);
            g.writeEndObject();
        }
        deleteTree(f);
        return out.toString();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** The file at path, or the error tag's not_found when there is none. */
    private File existing(String path, String errorTag) throws ApiError {
        // Paths are looked up as given, so on a case-sensitive disk a path that differs only in
        // case is not found, unlike Dropbox, where paths are case-insensitive.
        File f = fileAt(path);
        if (path.isEmpty() || !f.exists()) {
            throw new ApiError(409, errorTag, "not_found");
        }
        return f;
    }

    private static String pathArg(Map<String, Object> arg) {
        String path = (String) arg.get("path");
        return path == null ? "" : path;
    }

    // ---- JSON ---------------------------------------------------------------------------------

    private String metadata(File f) throws IOException {
        StringWriter out = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(out)) {
            g.enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
            writeMetadata(g, f);
        }
        return out.toString();
    }

    private void writeMetadata(JsonGenerator g, File f) throws IOException {
        String display = f.getAbsolutePath().substring(mRoot.getAbsolutePath().length()).replace(File.separatorChar, '/');
        g.writeStartObject();
        g.writeStringField(".tag", f.isDirectory() ? "folder" : "file");
        g.writeStringField("name", f.getName());
        g.writeStringField("id", "id:" + Integer.toHexString(display.toLowerCase().hashCode()));
        g.writeStringField("path_lower", display.toLowerCase());
        g.writeStringField("path_display", display);
        if (!f.isDirectory()) {
            g.writeStringField("client_modified", formatTime(f.lastModified()));
            // server_modified repeats the file's time, which an upload sets from client_modified,
            // unlike Dropbox, which records when its server received the file.
            g.writeStringField("server_modified", formatTime(f.lastModified()));
            // The rev comes only from the time and size, so two uploads with equal time and length
            // share a rev, unlike Dropbox, which gives each revision a new one.
            g.writeStringField("rev", String.format("%015x", f.lastModified() ^ f.length()));
            g.writeNumberField("size", f.length());
        }
        g.writeEndObject();
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatTime(long time) {
        return timeFormat().format(new Date(time));
    }

    private static long parseTime(String text) throws IOException {
        try {
            return timeFormat().parse(text).getTime();
        } catch (java.text.ParseException e) {
            throw new IOException(e);
        }
    }

    /** The top-level fields of a JSON object; nested values are left out. */
    private static Map<String, Object> parse(Object json) throws IOException {
        Map<String, Object> fields = new HashMap<>();
        if (json == null) {
            return fields;
        }
        try (JsonParser p = json instanceof byte[] ? JSON.createParser((byte[]) json) : JSON.createParser((String) json)) {
            if (p.nextToken() != JsonToken.START_OBJECT) {
                return fields;
            }
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String name = p.getCurrentName();
                JsonToken value = p.nextToken();
                if (value == JsonToken.START_OBJECT || value == JsonToken.START_ARRAY) {
                    p.skipChildren();
                } else {
                    fields.put(name, p.getText());
                }
            }
        }
        return fields;
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void sendError(HttpExchange ex, ApiError e) throws IOException {
        StringWriter out = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(out)) {
            g.writeStartObject();
            g.writeStringField("error_summary", e.getMessage() + "/");
            g.writeObjectFieldStart("error");
            g.writeStringField(".tag", e.tag);
            if (e.lookup != null) {
                g.writeObjectFieldStart(e.tag);
                g.writeStringField(".tag", e.lookup);
                g.writeEndObject();
            }
            g.writeEndObject();
            g.writeEndObject();
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(e.status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
