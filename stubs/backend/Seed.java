// Stand-in for the Firebase project's initial content: reads /seed.json (demo data for the
// database, auth and the local backend) from the class path, with {backend} replaced by the
// local backend's base URL.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Seed {

    private static JsonObject root;

    /** Returns the named top-level section ("database" or "auth"), or an empty object. */
    public static synchronized JsonObject section(String name) {
        if (root == null) root = load();
        JsonElement section = root.get(name);
        return section != null && section.isJsonObject() ? section.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject load() {
        try (InputStream in = Seed.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the class path");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return (JsonObject) substitute(json, LocalBackend.baseUrl());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("seed.json can't be read", e);
        }
    }

    private static JsonElement substitute(JsonElement element, String baseUrl) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entry.setValue(substitute(entry.getValue(), baseUrl));
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) array.set(i, substitute(array.get(i), baseUrl));
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(element.getAsString().replace("{backend}", baseUrl));
        }
        return element;
    }
}
