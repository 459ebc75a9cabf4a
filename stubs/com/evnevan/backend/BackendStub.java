// Stand-in for the app's backend (registrations, categories, songs and song files), a server that
// can't be had here. It listens on 127.0.0.1, keeps its catalogue in stubs/backend/catalogue.json and
// serves each song as real audio made by the machine's ffmpeg. Anything else answers 404.
package com.evnevan.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendStub {

    private final HttpServer server;
    private final JsonObject catalogue;
    private final File songFiles;
    /** Registered devices: deviceId to the registration id answered, and that id to the User posted. */
    private final Map<String, String> registrationIds = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();

    private BackendStub(HttpServer server, JsonObject catalogue, File songFiles) {
        this.server = server;
        this.catalogue = catalogue;
        this.songFiles = songFiles;
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one) with the catalogue in dataFile. */
    public static BackendStub start(int port, File dataFile) throws IOException {
        JsonObject catalogue = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendStub backend = new BackendStub(server, catalogue, Files.createTempDirectory("backend-songs").toFile());
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    /** The base URL to give the app's setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The User last posted under the registration id that was answered. */
    public JsonObject registeredUser(String registrationId) {
        return users.get(registrationId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JsonObject songOfFile = path.startsWith("/files/") ? song(path.substring("/files/".length())) : null;
        try {
            if (method.equals("POST") && path.equals("/messaging/registrations")) {
                register(exchange);
            } else if (method.equals("GET") && path.equals("/data/categories")) {
                send(exchange, 200, catalogue.get("categories").toString());
            } else if (method.equals("GET") && path.equals("/songs")) {
                send(exchange, 200, songs().toString());
            } else if (method.equals("GET") && songOfFile != null) {
                sendSongFile(exchange, songOfFile);
            } else {
                send(exchange, 404, "{\"detail\":\"Not found\"}");
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            send(exchange, 400, "{\"detail\":\"Bad request\"}");
        } finally {
            exchange.close();
        }
    }

    /** The same device gets the same registration id again; the posted User is kept. */
    private void register(HttpExchange exchange) throws IOException {
        JsonObject user = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        // A device that sends no id cannot be recognised again, so it always gets a new registration.
        String deviceId = user.has("deviceId") ? user.get("deviceId").getAsString() : UUID.randomUUID().toString();
        String registrationId = registrationIds.computeIfAbsent(deviceId, id -> UUID.randomUUID().toString());
        users.put(registrationId, user);
        JsonObject answer = new JsonObject();
        answer.addProperty("registrationId", registrationId);
        send(exchange, 200, answer.toString());
    }

    /** Songs as the app reads them: categories in full and the file as a URL of this server. */
    private JsonArray songs() {
        JsonArray songs = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("songs")) {
            JsonObject stored = element.getAsJsonObject();
            JsonObject song = new JsonObject();
            for (String key : new String[]{"objectId", "icon", "nameDefault", "nameEN", "ownerId", "order"}) {
                song.add(key, stored.get(key));
            }
            song.addProperty("file", url() + "files/" + stored.get("objectId").getAsString());
            JsonArray categories = new JsonArray();
            for (JsonElement categoryId : stored.getAsJsonArray("categories")) {
                for (JsonElement category : catalogue.getAsJsonArray("categories")) {
                    if (category.getAsJsonObject().get("objectId").equals(categoryId)) {
                        categories.add(category);
                    }
                }
            }
            song.add("categories", categories);
            songs.add(song);
        }
        return songs;
    }

    private JsonObject song(String objectId) {
        for (JsonElement element : catalogue.getAsJsonArray("songs")) {
            if (element.getAsJsonObject().get("objectId").getAsString().equals(objectId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** A tone of the song's frequency and length, made once with ffmpeg (AAC in an M4A file). */
    private synchronized void sendSongFile(HttpExchange exchange, JsonObject song) throws IOException {
        File file = new File(songFiles, song.get("objectId").getAsString() + ".m4a");
        if (!file.exists()) {
            String tone = "sine=frequency=" + song.get("frequency").getAsInt() + ":duration=" + song.get("seconds").getAsInt();
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i", tone,
                    "-c:a", "aac", "-b:a", "64k", file.getPath()).redirectErrorStream(true).start();
            ffmpeg.getInputStream().readAllBytes();
            try {
                if (ffmpeg.waitFor() != 0) {
                    send(exchange, 500, "{\"detail\":\"Song file could not be made\"}");
                    return;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mp4");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
