// Stand-in for Baidu's face API server, for local runs and tests only; it recognizes no faces.
// It issues access tokens, keeps registered pictures in memory, and scores two pictures on 0..100
// as 100 less the mean grey-level difference, in percent, of both scaled to a small grid.
// Start: java stubs/BaiduAipStub.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class BaiduAipStub {

    private static final int GRID = 16;

    private static final Pattern FIELD = Pattern.compile("\"(image|image_type)\"\\s*:\\s*\"([^\"]*)\"");

    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    // group_id -> user_id -> picture
    private static final Map<String, Map<String, BufferedImage>> groups = new ConcurrentHashMap<>();

    private record Match(String group, String user, double score) {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/oauth/2.0/token", ex -> reply(ex, token(params(ex.getRequestURI().getRawQuery()))));
        server.createContext("/rest/2.0/face/v3/", ex -> reply(ex, face(ex)));
        server.start();
    }

    private static String token(Map<String, String> query) {
        if (!"client_credentials".equals(query.get("grant_type"))
                || isBlank(query.get("client_id")) || isBlank(query.get("client_secret"))) {
            return "{\"error\":\"invalid_client\",\"error_description\":\"unknown client\"}";
        }
        String token = UUID.randomUUID().toString();
        // Issued tokens never expire in this stub, even though it announces expires_in; the real
        // service's tokens stop working once that time has passed.
        tokens.add(token);
        return "{\"access_token\":\"" + token + "\",\"expires_in\":2592000}";
    }

    private static String face(HttpExchange ex) throws IOException {
        if (!tokens.contains(params(ex.getRequestURI().getRawQuery()).get("access_token"))) {
            return error(110, "Access token invalid or no longer valid");
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String api = ex.getRequestURI().getPath().substring("/rest/2.0/face/v3/".length());
        if (api.equals("match")) {
            // a JSON array of two objects, each with image and image_type
            List<BufferedImage> images = new ArrayList<>();
            for (String object : body.split("}")) {
                Map<String, String> fields = new HashMap<>();
                for (Matcher m = FIELD.matcher(object); m.find(); ) {
                    fields.put(m.group(1), m.group(2));
                }
                if (fields.containsKey("image")) {
                    images.add(read(fields.get("image"), fields.get("image_type")));
                }
            }
            if (images.size() != 2 || images.contains(null)) {
                return error(222203, "image check fail");
            }
            return ok("{\"score\":" + score(images.get(0), images.get(1)) + "}");
        }
        Map<String, String> form = params(body);
        BufferedImage image = read(form.get("image"), form.get("image_type"));
        if (image == null) {
            return error(222203, "image check fail");
        }
        switch (api) {
            case "detect":
                // Detection here always reports one face with full completeness and zero blur,
                // whatever the picture shows, unlike Baidu's service, which analyzes the image.
                return ok("{\"face_num\":1,\"face_list\":[{\"quality\":{\"completeness\":1,\"blur\":0}}]}");
            case "faceset/user/add":
                // Registered pictures live only in this process's memory and are lost when it
                // stops, unlike the real service's face library.
                groups.computeIfAbsent(form.get("group_id"), g -> new ConcurrentHashMap<>()).put(form.get("user_id"), image);
                return ok("{}");
            case "search":
                List<Match> users = new ArrayList<>();
                for (String group : String.valueOf(form.get("group_id_list")).split(",")) {
                    groups.getOrDefault(group, Map.of()).forEach((user, kept) -> users.add(new Match(group, user, score(image, kept))));
                }
                if (users.isEmpty()) {
                    return error(222207, "match user is not found");
                }
                users.sort((a, b) -> Double.compare(b.score(), a.score()));
                List<String> list = new ArrayList<>();
                for (Match u : users) {
                    list.add("{\"group_id\":\"" + u.group() + "\",\"user_id\":\"" + u.user() + "\",\"score\":" + u.score() + "}");
                }
                return ok("{\"user_list\":[" + String.join(",", list) + "]}");
            default:
                return error(3, "Unsupported openapi method");
        }
    }

    private static BufferedImage read(String image, String imageType) {
        try {
            if ("BASE64".equals(imageType)) {
                return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
            }
            return "URL".equals(imageType) ? ImageIO.read(new URL(image)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static double score(BufferedImage a, BufferedImage b) {
        int[] x = grey(a);
        int[] y = grey(b);
        double diff = 0;
        for (int i = 0; i < x.length; i++) {
            diff += Math.abs(x[i] - y[i]);
        }
        return 100 - diff / x.length / 255 * 100;
    }

    private static int[] grey(BufferedImage image) {
        BufferedImage small = new BufferedImage(GRID, GRID, BufferedImage.TYPE_BYTE_GRAY);
        small.createGraphics().drawImage(image, 0, 0, GRID, GRID, null);
        return small.getRaster().getPixels(0, 0, GRID, GRID, (int[]) null);
    }

    private static String ok(String result) {
        return "{\"error_code\":0,\"error_msg\":\"SUCCESS\",\"result\":" + result + "}";
    }

    private static String error(int code, String msg) {
        return "{\"error_code\":" + code + ",\"error_msg\":\"" + msg + "\",\"result\":null}";
    }

    private static Map<String, String> params(String s) {
        Map<String, String> map = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
