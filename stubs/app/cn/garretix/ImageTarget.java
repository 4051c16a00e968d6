// Stand-in for the native AR engine's ImageTarget (only the members the app calls).
package cn.garretix;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image target described by an image-target JSON: {"images": [{"image": ..., "name": ...}]}.
 * The JSON is given either as text (starting with "{") or as the path of a file holding it; the
 * storage type is not used. The target's name is the entry's "name" (its "image" when there is
 * no name). No image is read: the size is 1 x 1 unless StandInCamera.setTargetSize says otherwise.
 */
public class ImageTarget extends Target {
    String image = "";
    private boolean ready;

    public ImageTarget() {
    }

    /**
     * Takes the entry whose name is {@code name}, or the first entry when {@code name} is empty.
     * Returns false, leaving the target unusable, when there is no such entry.
     */
    public boolean setup(String config, int storageType, String name) {
        JSONArray images = readImages(config);
        if (images == null) {
            return false;
        }
        for (int i = 0; i < images.length(); i++) {
            JSONObject entry = images.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String entryName = entryName(entry);
            if (name == null || name.isEmpty() || name.equals(entryName)) {
                this.name = entryName;
                this.image = entry.optString("image", "");
                ready = true;
                return true;
            }
        }
        return false;
    }

    /** One set-up target for each entry of the JSON; an empty list when it cannot be read. */
    public static ArrayList<ImageTarget> setupAll(String config, int storageType) {
        ArrayList<ImageTarget> result = new ArrayList<>();
        JSONArray images = readImages(config);
        if (images == null) {
            return result;
        }
        for (int i = 0; i < images.length(); i++) {
            JSONObject entry = images.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            ImageTarget target = new ImageTarget();
            target.name = entryName(entry);
            target.image = entry.optString("image", "");
            target.ready = true;
            result.add(target);
        }
        return result;
    }

    public Vec2F size() {
        float[] size = StandInCamera.sizeOf(this);
        return new Vec2F(size[0], size[1]);
    }

    boolean isReady() {
        return ready;
    }

    private static String entryName(JSONObject entry) {
        String image = entry.optString("image", "");
        return entry.optString("name", image);
    }

    private static JSONArray readImages(String config) {
        if (config == null) {
            return null;
        }
        String text = config.trim();
        if (!text.startsWith("{")) {
            try (InputStream in = new FileInputStream(config)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
        }
        try {
            return new JSONObject(text).getJSONArray("images");
        } catch (JSONException e) {
            return null;
        }
    }
}
