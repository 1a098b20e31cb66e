/*
 * Stand-in server (stubs/server), not the app's code: the devices' own HTTP APIs, the glasses' at 192.168.96.1.
 * The glasses' storage: the photos, videos and recordings the glasses hold, in the order they were
 * made, with the file list, the disk capacity and the media files served from it (and deleted). The glasses'
 * BLE stand-in (stubs/devices) changes the same state through the public methods, so a file made
 * or deleted over BLE is in or out of the list at once.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class DeviceRoutes {
    public static final String GLASSES = "192.168.96.1";
    /** The glasses' storage card. */
    public static final long DISK_BYTES = 32L * 1024 * 1024 * 1024;

    private final StandInServer server;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private int counter;

    DeviceRoutes(StandInServer server) {
        this.server = server;
        server.routes.get(GLASSES, "/api/glass/file-list", req -> Response.json(fileList()));
        server.routes.get(GLASSES, "/api/glass/disk-capacity", req -> {
            JsonObject disk = new JsonObject();
            long used = 0;
            for (byte[] b : files.values()) used += b.length;
            disk.addProperty("total", DISK_BYTES);
            disk.addProperty("used", used);
            disk.addProperty("free", DISK_BYTES - used);
            return Response.json(disk);
        });
        server.routes.get(GLASSES, "/media/{name}", req -> {
            byte[] b = files.get(req.param("name"));
            return b == null ? Response.status(404) : Response.bytes(200, b, type(req.param("name")));
        });
        server.routes.delete(GLASSES, "/media/{name}", req -> Response.status(files.remove(req.param("name")) == null ? 404 : 204));
    }

    private JsonObject fileList() {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("name", f.getKey());
            item.addProperty("size", f.getValue().length);
            item.addProperty("url", "/media/" + f.getKey());
            item.addProperty("thumbnail", f.getKey().endsWith(".jpg") ? "/media/" + f.getKey() : "");
            list.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("files", list);
        return body;
    }

    private static String type(String name) {
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    /** The glasses' Wi-Fi operation API (what BLE 0x090E answers). */
    public String fileListUrl() {
        return "http://" + GLASSES + "/api/glass/file-list";
    }

    public String diskCapacityUrl() {
        return "http://" + GLASSES + "/api/glass/disk-capacity";
    }

    /** The names held, oldest first. */
    public List<String> names() {
        synchronized (server.lock) {
            return new ArrayList<>(files.keySet());
        }
    }

    public byte[] file(String name) {
        synchronized (server.lock) {
            return files.get(name);
        }
    }

    public boolean delete(String name) {
        synchronized (server.lock) {
            return files.remove(name) != null;
        }
    }

    public void clear() {
        synchronized (server.lock) {
            files.clear();
        }
    }

    private String add(String prefix, String ext, byte[] data) {
        synchronized (server.lock) {
            String name = String.format("%s_%04d.%s", prefix, ++counter, ext);
            files.put(name, data);
            return name;
        }
    }

    /** The camera: a 320x240 JPEG of one colour with the shot's number; returns its name. */
    public String takePhoto() {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3366AA));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.drawString("photo " + (counter + 1), 20, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return add("IMG", "jpg", out.toByteArray());
    }

    /** A video the camera recorded for the given time (the glasses' encoder isn't rebuilt: an MP4 file type box and the recording's length). */
    public String saveVideo(long millis) {
        ByteBuffer b = ByteBuffer.allocate(32);
        b.putInt(24).put("ftypisom".getBytes()).putInt(512).put("isommp41".getBytes()).putInt(8).putInt((int) millis);
        return add("VID", "mp4", b.array());
    }

    /** A recording of the microphone: 16-bit mono PCM at 8 kHz as WAV. */
    public String saveRecording(short[] pcm) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        return add("REC", "wav", b.array());
    }
}
