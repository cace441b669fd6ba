/*
 * Exercises FaceSDK face matching end to end and the parsers behind it. Requests go either to a
 * FaceApiServer started on a free port or to small HttpServers built by ownServer, which record
 * what arrives. process runs processImage and pumps the main looper until the callback fires. The
 * last two tests feed JSON straight into the MatchResponse and LivenessResult builders to check
 * how pairs, thresholds and error codes come out. setUp resets the shared SDK instance before each
 * test, and tearDown stops every server a test started.
 */
package com.ralnevio.facesdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.ralnevio.common.utils.AppContext;
import com.ralnevio.facesdk.config2.FaceDetectionConfig;
import com.ralnevio.facesdk.model.Face;
import com.ralnevio.facesdk.model.result.FaceMatch;
import com.ralnevio.facesdk.model.result.LivenessResult;
import com.ralnevio.facesdk.model.result.MatchResponse;
import com.ralnevio.facesdk.net.ConnectionConfigurator;
import com.ralnevio.stubs.FaceApiServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FaceMatchingTest {
    /**
     * A successful reply with no pairs, used where only the request matters or where the status
     * code alone should decide the error.
     */
    private static final String NO_PAIRS = "{\"code\":0,\"results\":[]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Servers made by ownServer, kept so tearDown can stop each one even when an assertion fails
     * part way through a test.
     */
    private final List<HttpServer> ownServers = new ArrayList<>();
    private FaceApiServer standIn;

    @Before
    public void setUp() {
        // Clears the static FaceSDK instance so state set by an earlier test, such as the server
        // URL or the configurator, is not reused.
        FaceSDK.instance = null;
        // A phone creates the SDK's manifest provider when the app starts; Robolectric does not.
        Robolectric.setupContentProvider(AppContext.class, "com.ralnevio.facesdk.appcontext");
        // The denied case in failedRequestsGiveProcessorErrors shows the SDK checks this
        // permission before sending, so it is granted here by default.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() {
        // Only some tests start the FaceApiServer, so the field may still be null.
        if (standIn != null) standIn.stop();
        for (HttpServer server : ownServers) server.stop(0);
    }

    @Test
    public void matchesTheSimilarPairAndNotTheDifferentOnes() throws Exception {
        // Port 0 lets the system pick a free port, which port() then reports.
        standIn = FaceApiServer.start(0, folder.newFolder());
        FaceSDK.getInstance().setServerUrl("http://127.0.0.1:" + standIn.port());
        // Faces 0 and 1 are the same disc, one pixel apart, while face 2 is the inverse picture,
        // so only the pair (0, 1) should reach the 0.9 threshold.
        FaceDetectionConfig config = new FaceDetectionConfig(Arrays.asList(
                new Face(0, face(false, 0)), new Face(1, face(false, 1)), new Face(2, face(true, 0))), 0.9f);
        config.setExtras(new JSONObject().put("age", 30));

        MatchResponse response = process(config);

        assertNull(response.getError());
        assertEquals(1, response.getMatches().size());
        FaceMatch match = response.getMatches().get(0);
        assertEquals(0, match.getFirst().getIndex());
        assertEquals(1, match.getSecond().getIndex());
        assertTrue(match.getSimilarity() >= 0.9);
        assertEquals(2, response.getNonMatches().size());
        // Each non-match pairs face 2 with one of the two similar faces, so its second index is
        // always 2.
        for (FaceMatch nonMatch : response.getNonMatches()) {
            assertEquals(2, nonMatch.getSecond().getIndex());
            assertTrue(nonMatch.getSimilarity() < 0.9);
        }
    }

    @Test
    public void settingsAndTheHostsConfiguratorReachTheRequest() throws Exception {
        FaceSDK sdk = FaceSDK.getInstance();
        // Both null and a string that is not a web address leave the URL empty rather than keeping
        // the earlier value.
        sdk.setServerUrl(null);
        assertEquals("", sdk.getServerUrl());
        sdk.setServerUrl("not a web address");
        assertEquals("", sdk.getServerUrl());
        assertEquals("3.1.1351", sdk.getVersion());

        List<String> seen = new CopyOnWriteArrayList<>();
        String url = ownServer(200, NO_PAIRS, seen);
        // The trailing slash is dropped, so getServerUrl gives back the URL without it.
        sdk.setServerUrl(url + "/");
        assertEquals(url, sdk.getServerUrl());
        List<URL> configured = new CopyOnWriteArrayList<>();
        // The configurator receives each connection before it is sent; it records the URL and adds
        // a header that the recording server reads back.
        ConnectionConfigurator configurator = connection -> {
            configured.add(connection.getURL());
            connection.setRequestProperty("X-Host", "host-app");
        };
        sdk.setConnectionConfigurator(configurator);
        FaceDetectionConfig config = new FaceDetectionConfig(Arrays.asList(
                new Face(0, face(false, 0)), new Face(1, face(false, 0))), 0.8f);
        config.setExtras(new JSONObject().put("age", 30).put("ageAtIssue", 25));

        assertNull(process(config).getError());

        assertEquals(1, configured.size());
        // The SDK appends /api/faces to the configured base URL.
        assertEquals(url + "/api/faces", configured.get(0).toString());
        assertEquals(1, seen.size());
        // Limit 3 because ownServer joins path, header and body with spaces; a body that contains
        // spaces stays whole in the third part.
        String[] request = seen.get(0).split(" ", 3);
        assertEquals("/api/faces", request[0]);
        assertEquals("host-app", request[1]);
        JSONObject body = new JSONObject(request[2]);
        JSONArray images = body.getJSONArray("images");
        // The face of index 1 (a document) carries the age at issue.
        assertEquals(30, images.getJSONObject(0).getInt("age"));
        assertEquals(25, images.getJSONObject(1).getInt("age"));
        // The tolerance is needed because 0.8f widened to a double is about 0.80000001, not
        // exactly 0.8.
        assertEquals(0.8, body.getDouble("similarityThreshold"), 1e-6);
        // The extras set on the config are also sent whole as metadata.
        assertEquals(30, body.getJSONObject("metadata").getInt("age"));
    }

    @Test
    public void failedRequestsGiveProcessorErrors() throws Exception {
        FaceSDK sdk = FaceSDK.getInstance();
        List<MatchResponse> noData = new ArrayList<>();
        // A null config fails with code 9, and the result is read straight after the call with no
        // looper pumping.
        sdk.processImage(null, noData::add);
        assertEquals(9, noData.get(0).getError().getErrorCode());

        FaceDetectionConfig config = new FaceDetectionConfig(Arrays.asList(
                new Face(0, face(false, 0)), new Face(1, face(true, 0))));
        // Binding to a free loopback port and closing it at once gives a port nothing listens on,
        // so the connection is refused, which gives code 10.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        sdk.setServerUrl("http://127.0.0.1:" + closed.getLocalPort());
        assertEquals(10, process(config).getError().getErrorCode());

        // The stand-in's liveness endpoint cannot read a faces request and answers code 203.
        standIn = FaceApiServer.start(0, folder.newFolder());
        // Because /api/faces is appended to this URL, the request path stays /api/liveness/3d and
        // the appended part ends up in the query string after "?faces".
        sdk.setServerUrl("http://127.0.0.1:" + standIn.port() + "/api/liveness/3d?faces");
        assertEquals(9, process(config).getError().getErrorCode());

        List<String> seen = new CopyOnWriteArrayList<>();
        // A 200 reply whose body is not JSON gives code 10, as does a 500, while a 400 gives code
        // 11; each of the three servers records exactly one request.
        sdk.setServerUrl(ownServer(200, "<html>busy</html>", seen));
        assertEquals(10, process(config).getError().getErrorCode());
        sdk.setServerUrl(ownServer(500, NO_PAIRS, seen));
        assertEquals(10, process(config).getError().getErrorCode());
        sdk.setServerUrl(ownServer(400, "{}", seen));
        assertEquals(11, process(config).getError().getErrorCode());
        assertEquals(3, seen.size());

        // With INTERNET denied no request goes out, so the count stays at 3, and the response
        // carries code 10 with empty lists.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        MatchResponse denied = process(config);
        assertEquals(3, seen.size());
        assertEquals(10, denied.getError().getErrorCode());
        assertTrue(denied.getMatches().isEmpty());
    }

    @Test
    public void matchResponseSortsPairsAndMapsErrors() {
        // Labels and no bitmaps are enough here, since parsing uses the config only to find faces
        // by index.
        FaceDetectionConfig config = new FaceDetectionConfig(Arrays.asList(
                new Face(0, "selfie", null), new Face(1, "document", null)), 0.75f);

        // With threshold 0.75 only the first pair matches, so the limit counts as reached when
        // equal. The 0.74 pair is a plain non-match. Both 0.99 pairs carry errors and so land
        // among the non-matches: code 3 is kept as is, and the unlisted code 250 comes out as 6,
        // in the order asserted below.
        MatchResponse response = parse("{\"results\":[" + pair(0.75, "") + "," + pair(0.74, "") + ","
                + pair(0.99, ",\"errorCode\":3") + "," + pair(0.99, ",\"errorCode\":250") + "]}", config);
        assertNull(response.getError());
        assertEquals(1, response.getMatches().size());
        assertEquals("selfie", response.getMatches().get(0).getFirst().getLabel());
        assertEquals("document", response.getMatches().get(0).getSecond().getLabel());
        List<FaceMatch> nonMatches = response.getNonMatches();
        assertEquals(3, nonMatches.size());
        assertNull(nonMatches.get(0).getError());
        assertEquals(3, nonMatches.get(1).getError().getErrorCode());
        assertEquals(6, nonMatches.get(2).getError().getErrorCode());

        // Index 2 names no face in the config, so the whole response fails with code 11 and both
        // lists are left empty; a reply with no results array gives 11 as well.
        response = parse("{\"results\":[{\"firstIndex\":0,\"secondIndex\":2,\"similarity\":0.9}]}", config);
        assertEquals(11, response.getError().getErrorCode());
        assertTrue(response.getMatches().isEmpty() && response.getNonMatches().isEmpty());
        assertEquals(11, parse("{\"code\":0}", config).getError().getErrorCode());

        // A nonzero top-level code becomes the response error, yet the pairs are still parsed into
        // matches.
        response = parse("{\"code\":4,\"results\":[" + pair(0.9, "") + "]}", config);
        assertEquals(4, response.getError().getErrorCode());
        assertEquals(1, response.getMatches().size());
    }

    @Test
    public void livenessResultReadsTheStatusOrFails() {
        // Empty or truncated JSON gives code 7 with status 1. A readable livenessStatus of 0 gives
        // no error, and a reply with no results gives no error with status 1.
        assertEquals(7, new LivenessResult.Builder().parseJson("").build().getError().getErrorCode());
        LivenessResult malformed = new LivenessResult.Builder().parseJson("{\"results\":").build();
        assertEquals(7, malformed.getError().getErrorCode());
        assertEquals(1, malformed.getStatus());

        LivenessResult live = new LivenessResult.Builder().parseJson("{\"results\":{\"livenessStatus\":0}}").build();
        assertNull(live.getError());
        assertEquals(0, live.getStatus());
        LivenessResult noResults = new LivenessResult.Builder().parseJson("{\"code\":0}").build();
        assertNull(noResults.getError());
        assertEquals(1, noResults.getStatus());
    }

    /** Runs processImage and waits for the result posted back on this (the main) looper. */
    private static MatchResponse process(FaceDetectionConfig config) throws InterruptedException {
        // The request runs off the main thread and posts its result back, so the loop sleeps and
        // idles the main looper every 10 ms until the callback fires or 10 seconds pass.
        List<MatchResponse> results = new ArrayList<>();
        FaceSDK.getInstance().processImage(config, results::add);
        long deadline = System.currentTimeMillis() + 10_000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one callback is expected; a timeout shows up here as an empty list.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static MatchResponse parse(String json, FaceDetectionConfig config) {
        return new MatchResponse.Builder().parseJson(json, config).build();
    }

    private static String pair(double similarity, String extra) {
        return "{\"firstIndex\":0,\"secondIndex\":1,\"similarity\":" + similarity + extra + "}";
    }

    /** A 48x48 bright disc on a dark ground (or the reverse), shifted right by the given pixels. */
    private static Bitmap face(boolean inverted, int shift) {
        // A pixel is bright when it lies within radius 15 of (24 + shift, 24), and the != flips
        // that for inverted faces. For example, pixel (39, 24) with shift 0 has dx 15, and 225 <=
        // 225, so it is bright.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                int dx = x - 24 - shift;
                int dy = y - 24;
                boolean bright = (dx * dx + dy * dy <= 15 * 15) != inverted;
                bitmap.setPixel(x, y, bright ? Color.rgb(220, 220, 220) : Color.rgb(20, 20, 20));
            }
        }
        return bitmap;
    }

    /** A server of the test's own giving one reply; it notes each request's path, X-Host header and body. */
    private String ownServer(int status, String reply, List<String> seen) throws Exception {
        // Port 0 picks a free port; backlog 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Path, X-Host header and body are joined with single spaces, which
            // settingsAndTheHostsConfiguratorReachTheRequest splits apart again.
            seen.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Host")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] bytes = reply.getBytes(UTF_8);
            // The length is sent before the body is written, and closing the stream in the try
            // block ends the exchange.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        ownServers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
