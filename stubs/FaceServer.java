/*
 * Stand-in for the face server that the module talks to (people, face templates, verify), which
 * can't be had here. JDK only, everything kept in memory. Start: java stubs/FaceServer.java [port]
 * It listens on 127.0.0.1 (port 8080 by default; 0 takes a free one) and prints the address.
 * Requests are form POSTs signed with apiSign; replies are {"resultCode","message","data"}.
 * Face matching is a plain stand-in: both pictures scaled to 16x16 grey, a match when their mean
 * absolute difference is small.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class FaceServer implements HttpHandler {
    /** Mean absolute grey difference (0-255) below which two pictures show the same face. */
    static final int MATCH_LIMIT = 16;

    private final Map<String, Long> personByIdentifyCard = new HashMap<String, Long>();
    /** Each person's templates, Base64 as they were sent, newest first. */
    private final Map<Long, List<String>> templates = new HashMap<Long, List<String>>();
    private long lastPersonId = 0;
    static final List<String> PATHS = Arrays.asList("/person/get_by_identifycard", "/person/create",
            "/person/empty", "/feature/face/add", "/feature/face/get_list", "/recognition/face/verify");

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new FaceServer());
        server.start();
        System.out.println("FaceServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reply = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(exchange.getRequestURI().getPath(), body);
        }
        byte[] bytes = (reply == null ? fail("no such request") : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The reply to a request, or null for a path that the server does not serve. */
    synchronized String answer(String path, String body) {
        if (!PATHS.contains(path)) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        StringBuilder signed = new StringBuilder();
        String apiSign = null;
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String name = URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8);
            String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            if (name.equals("apiSign")) {
                apiSign = value;
                break;
            }
            params.put(name, value);
            signed.append(signed.length() > 0 ? "&" : "").append(name).append('=').append(value);
        }
        if (!sha1(signed.toString()).equals(apiSign)) {
            return fail("apiSign does not match");
        }
        try {
            return answer(path, params);
        } catch (NumberFormatException e) {
            return fail("bad number: " + e.getMessage());
        }
    }

    private String answer(String path, Map<String, String> params) {
        if (path.equals("/person/get_by_identifycard")) {
            Long personId = personByIdentifyCard.get(params.get("identifyCard"));
            return personId == null ? ok(null) : ok("{\"personId\":" + personId + "}");
        }
        if (path.equals("/person/create")) {
            long personId = ++lastPersonId;
            personByIdentifyCard.put(params.get("identifyCard"), personId);
            templates.put(personId, new ArrayList<String>());
            return ok("{\"personId\":" + personId + "}");
        }
        List<String> faces = templates.get(Long.valueOf(params.get("personId")));
        if (faces == null) {
            return fail("no such person");
        }
        if (path.equals("/person/empty")) {
            faces.clear();
            return ok(null);
        }
        if (path.equals("/feature/face/add")) {
            String picture = params.get("base64Pics");
            if (grey(picture) == null) {
                return fail("not a picture");
            }
            faces.add(0, picture);
            return ok(null);
        }
        if (path.equals("/feature/face/get_list")) {
            StringBuilder list = new StringBuilder("[");
            for (String face : faces) {
                list.append(list.length() > 1 ? "," : "").append("{\"picdata\":").append(quote(face)).append('}');
            }
            return ok(list.append(']').toString());
        }
        int[] probe = grey(params.get("base64Pic"));
        if (probe == null) {
            return fail("not a picture");
        }
        int match = 0;
        for (String face : faces) {
            if (difference(probe, grey(face)) < MATCH_LIMIT) {
                match = 1;
            }
        }
        return ok("{\"recogresult\":" + match + "}");
    }

    /** The picture scaled to 16x16 grey levels; null when the text holds no picture. */
    static int[] grey(String base64) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
        if (image == null) {
            return null;
        }
        BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image.getScaledInstance(16, 16, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, null);
        g.dispose();
        int[] levels = new int[256];
        small.getRaster().getPixels(0, 0, 16, 16, levels);
        return levels;
    }

    static int difference(int[] a, int[] b) {
        int sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String ok(String data) {
        return "{\"resultCode\":0,\"message\":\"ok\"" + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    static String fail(String message) {
        return "{\"resultCode\":1,\"message\":" + quote(message) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
