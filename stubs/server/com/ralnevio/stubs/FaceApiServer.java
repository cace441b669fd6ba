/*
 * Stand-in for the face API server that the SDK talks to (named in the README). It serves the
 * SDK's three endpoints on 127.0.0.1 from simple image arithmetic, with no face models.
 *
 * Start it from a test with FaceApiServer.start(0, folder), or from the command line with
 *   mvn -B -q test-compile exec:java -Dexec.args="[port] [video folder]"
 * (defaults 8080 and faceapi-videos), then point the SDK's base URL at the printed address.
 */
package com.ralnevio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnevio.facesdk.service.PayloadKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A small local face API server: pairwise similarity for /api/faces, a live or not-live verdict
 * for /api/liveness/3d and video upload for /api/liveness. Unreadable requests get code 203.
 */
public final class FaceApiServer {
    private static final int THUMB = 16;
    /** Mean grey-level difference above which two liveness frames count as a live face. */
    private static final double LIVE_DIFFERENCE = 1.0;
    private static final String READ_ERROR = "{\"code\":203}";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File videoFolder;

    private FaceApiServer(HttpServer server, File videoFolder) {
        this.server = server;
        this.videoFolder = videoFolder;
    }

    /**
     * Starts a server on 127.0.0.1.
     *
     * @param port        the port, or 0 for a free one
     * @param videoFolder the folder uploaded videos are saved in, created if missing
     * @return the running server
     * @throws IOException if the folder cannot be created or the port cannot be bound
     */
    public static FaceApiServer start(int port, File videoFolder) throws IOException {
        if (!videoFolder.isDirectory() && !videoFolder.mkdirs()) throw new IOException("Cannot create " + videoFolder);
        FaceApiServer result = new FaceApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), videoFolder);
        result.server.createContext("/", result::handle);
        result.server.setExecutor(result.executor);
        result.server.start();
        return result;
    }

    /**
     * Gets the port the server listens on.
     *
     * @return the port
     */
    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Stops the server at once and releases its threads.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Runs the server until the process is killed.
     *
     * @param args the port and the video folder, both optional
     * @throws IOException if the server cannot start
     */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 1 ? args[1] : "faceapi-videos");
        FaceApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, folder);
        System.out.println("Face API stand-in at http://127.0.0.1:" + server.port() + ", videos in " + folder.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = "POST".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getPath() : "";
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String json = "{}";
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/api/faces")) {
                json = faces(body);
            } else if (path.equals("/api/liveness/3d")) {
                json = liveness(body);
            } else if (path.equals("/api/liveness")) {
                String name = param(query, "id") + "_" + param(query, "try_id") + "_" + param(query, "tag") + ".mp4";
                Files.write(new File(videoFolder, name).toPath(), body);
            } else {
                status = 404;
            }
        } catch (IOException | RuntimeException e) {
            status = 500;
        }
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        try (exchange) {
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    /** Compares every pair of images; the similarity is 1 - mean thumbnail difference / 255. */
    private static String faces(byte[] body) {
        try {
            JsonArray images = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject().getAsJsonArray("images");
            double[][] thumbs = new double[images.size()][];
            for (int i = 0; i < thumbs.length; i++) {
                thumbs[i] = thumbnail(images.get(i).getAsJsonObject().get("data").getAsString());
            }
            JsonArray results = new JsonArray();
            for (int i = 0; i < thumbs.length; i++) {
                for (int j = i + 1; j < thumbs.length; j++) {
                    JsonObject first = images.get(i).getAsJsonObject();
                    JsonObject second = images.get(j).getAsJsonObject();
                    JsonObject pair = new JsonObject();
                    pair.addProperty("firstIndex", first.get("index").getAsInt());
                    pair.addProperty("secondIndex", second.get("index").getAsInt());
                    pair.addProperty("first", first.get("type").getAsInt());
                    pair.addProperty("second", second.get("type").getAsInt());
                    boolean empty = thumbs[i] == null || thumbs[j] == null;
                    pair.addProperty("similarity", empty ? 0.0 : 1.0 - difference(thumbs[i], thumbs[j]) / 255.0);
                    if (empty) {
                        pair.addProperty("errorCode", 1);
                        pair.addProperty("errorMsg", "Image is empty.");
                    }
                    results.add(pair);
                }
            }
            return "{\"code\":0,\"results\":" + results + "}";
        } catch (RuntimeException e) {
            return READ_ERROR;
        }
    }

    /** XOR-decodes [len][JPEG][len][JPEG][len][JSON] (little-endian lengths) and compares the JPEGs. */
    private static String liveness(byte[] body) {
        byte[] key = PayloadKey.getKey().getBytes(UTF_8);
        for (int i = 0; i < body.length; i++) {
            body[i] ^= key[i % key.length];
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            double[] first = thumbnail(chunk(buffer));
            double[] second = thumbnail(chunk(buffer));
            int jsonLength = buffer.getInt();
            if (first == null || second == null || jsonLength < 0 || jsonLength > buffer.remaining()) return READ_ERROR;
            JsonParser.parseString(new String(body, buffer.position(), jsonLength, UTF_8)).getAsJsonObject();
            int status = difference(first, second) > LIVE_DIFFERENCE ? 0 : 1;
            return "{\"code\":0,\"results\":{\"livenessStatus\":" + status + "}}";
        } catch (RuntimeException e) {
            return READ_ERROR;
        }
    }

    private static byte[] chunk(ByteBuffer buffer) {
        int length = buffer.getInt();
        if (length <= 0 || length > buffer.remaining()) throw new IllegalArgumentException("Bad length " + length);
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    private static double[] thumbnail(String base64) {
        try {
            return thumbnail(Base64.getMimeDecoder().decode(base64));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Decodes a JPEG into an area-averaged THUMB x THUMB grey thumbnail, or null if it won't decode. */
    private static double[] thumbnail(byte[] jpeg) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IOException | RuntimeException e) {
            image = null;
        }
        if (image == null) return null;
        BufferedImage thumb = new BufferedImage(THUMB, THUMB, BufferedImage.TYPE_BYTE_GRAY);
        Graphics graphics = thumb.getGraphics();
        graphics.drawImage(image.getScaledInstance(THUMB, THUMB, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        graphics.dispose();
        return thumb.getRaster().getSamples(0, 0, THUMB, THUMB, 0, (double[]) null);
    }

    /** Mean absolute grey-level difference of two thumbnails, 0 to 255. */
    private static double difference(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }

    /** Gives the query parameter's value with anything but letters, digits, dots and dashes as "_". */
    private static String param(String query, String name) {
        Matcher matcher = Pattern.compile("(?:^|&)" + name + "=([^&]+)").matcher(query == null ? "" : query);
        return matcher.find() ? URLDecoder.decode(matcher.group(1), UTF_8).replaceAll("[^A-Za-z0-9.-]", "_") : "none";
    }
}
