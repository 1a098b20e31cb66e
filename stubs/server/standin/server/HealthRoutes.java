/*
 * Stand-in server (stubs/server), not the app's code: the strip-analysis service at
 * api.example:48044 that the KangYun camera test posts its photo to (app/log/DispatchRunnable 11,
 * NetworkApi.uploadImage). It reads the photo of the data URL in imageData
 * and answers what it measured on it (size, pixels, mean colour) with the request's own fields; the
 * answer is the JSON the app's PlatformKyReceiver turns into the result's "custom" map.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public final class HealthRoutes {
    static final String API = "api.example";

    HealthRoutes(StandInServer server) {
        server.routes.post(API, "/uploadImage", this::analyse);
    }

    private Response analyse(Request req) throws Exception {
        JsonObject in = req.json();
        String data = in.has("imageData") ? in.get("imageData").getAsString() : "";
        byte[] photo = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
        if (image == null) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "imageData is no image");
            return Response.json(400, error);
        }
        long r = 0, g = 0, b = 0;
        int pixels = image.getWidth() * image.getHeight();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("testeeId", in.has("testeeId") ? in.get("testeeId").getAsString() : "");
        out.addProperty("appName", in.has("appName") && !in.get("appName").isJsonNull() ? in.get("appName").getAsString() : "");
        out.addProperty("size", image.getWidth() + "x" + image.getHeight());
        out.addProperty("bytes", String.valueOf(photo.length));
        out.addProperty("color", String.format("#%02x%02x%02x", r / pixels, g / pixels, b / pixels));
        return Response.json(out);
    }
}
