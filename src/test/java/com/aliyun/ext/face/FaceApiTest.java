/*
 * Integration tests for FaceApi that use a real Spring context, with Redis as the token cache, and
 * the stub server, started once for the whole class as a separate java process. Each test first
 * clears the cached token, then drives FaceApi with small generated PNG pictures. It checks the
 * results that the stub's grey-level scoring yields.
 */
package com.aliyun.ext.face;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Runs FaceApi against stubs/BaiduAipStub.java, started here on the port that baidu.host names.
 */
@SpringBootTest
class FaceApiTest {

    private static Process stub;

    @Autowired
    private FaceApi faceApi;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @BeforeAll
    static void startStub() throws Exception {
        // URI.getPort gives -1 when baidu.host names no explicit port, so the property must
        // include one.
        int port = URI.create(System.getProperty("baidu.host")).getPort();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The java launcher runs the single source file directly; the relative path resolves
        // against the working directory, so the tests must run from the project root.
        stub = new ProcessBuilder(java, "stubs/BaiduAipStub.java", String.valueOf(port)).inheritIO().start();
        // Polls every 200 ms until the port accepts a connection; after 151 failed retries, about
        // 30 seconds, or once the process has exited, the last connection error is thrown.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (i > 150 || !stub.isAlive()) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopStub() {
        // Faces the stub has registered live only in this process, so they carry over from test to
        // test within the class and vanish here.
        stub.destroy();
    }

    /**
     * Clearing the token also makes getAuthCachesTokenInRedis fetch a new one, so the TTL it
     * checks starts near full.
     */
    @BeforeEach
    void deleteToken() {
        // a token cached from an earlier stand-in is stale
        redisTemplate.delete("baidu_token");
    }

    private static BufferedImage picture(Color background) {
        // Every picture has the same dark grey oval, about 377 of 1600 pixels (π·10·12), and
        // differs only in its background colour.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 40, 40);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(10, 8, 20, 24);
        g.dispose();
        return image;
    }

    private static String base64(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    void getAuthCachesTokenInRedis() {
        String token = faceApi.getAuth();
        assertEquals(token, redisTemplate.opsForValue().get("baidu_token"));
        long ttl = redisTemplate.getExpire("baidu_token");
        // The stub grants 2592000 seconds; the expected window is that less 3600, which gives
        // 2588400, with 100 seconds of slack for the test's own run.
        assertTrue(ttl > 2588300 && ttl <= 2588400, "ttl " + ttl);
        assertEquals(token, faceApi.getAuth());
    }

    @Test
    void registeredFaceIsFoundByBase64AndUrl() throws IOException {
        BufferedImage face = picture(Color.WHITE);
        String image = base64(face);
        assertEquals("SUCCESS", faceApi.registeFace(image, FaceApi.IMAGE_TYPE_BASE64, "alice").getString("error_msg"));

        JSONObject user = faceApi.searchFace(image, FaceApi.IMAGE_TYPE_BASE64).getJSONObject("result")
                .getJSONArray("user_list").getJSONObject(0);
        assertEquals("alice", user.getString("user_id"));
        // Identical pictures have zero grey difference in the stub, so the top match scores
        // exactly 100.
        assertEquals(100d, user.getDouble("score"));
        assertTrue(faceApi.isFaceExist(image, FaceApi.IMAGE_TYPE_BASE64));
        assertFalse(faceApi.isFaceExist(base64(picture(Color.BLACK)), FaceApi.IMAGE_TYPE_BASE64));

        Path file = Files.createTempFile("face", ".png");
        try {
            ImageIO.write(face, "png", file.toFile());
            // The stub fetches URL pictures itself, so a file URI works only because it runs on
            // the same machine.
            assertTrue(faceApi.isFaceExist(file.toUri().toString(), FaceApi.IMAGE_TYPE_URL));
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void faceRecognizeDetectsOneFace() throws IOException {
        String image = base64(picture(Color.WHITE));
        assertEquals(1, faceApi.faceRecognize(image, FaceApi.IMAGE_TYPE_BASE64).getJSONObject("result").getIntValue("face_num"));
        assertTrue(faceApi.isFaceDetect(image));
        assertFalse(faceApi.isFaceDetect("bm90IGEgcGljdHVyZQ=="));
    }

    @Test
    void matchScoresSamePictureHighest() throws IOException {
        String image = base64(picture(Color.WHITE));
        Double same = faceApi.getFaceMatchScore(image, image, FaceApi.IMAGE_TYPE_BASE64);
        assertEquals(100d, same);
        assertTrue(faceApi.isFaceMatch(same));
        Double other = faceApi.getFaceMatchScore(image, base64(picture(Color.BLACK)), FaceApi.IMAGE_TYPE_BASE64);
        // By the stub's formula the two backgrounds differ by 255 over roughly three quarters of
        // the grid, so the score lands near 24.
        assertTrue(other >= 0 && other < 80, "score " + other);
        assertFalse(faceApi.isFaceMatch(other));
    }

    @Test
    void refusedTokenFails() throws IOException {
        // A token the stub never issued makes every face call fail with error 110, and FaceApi is
        // expected to report that as false or -1.
        redisTemplate.opsForValue().set("baidu_token", "stale");
        String image = base64(picture(Color.WHITE));
        assertFalse(faceApi.isFaceDetect(image));
        assertEquals(-1d, faceApi.getFaceMatchScore(image, image, FaceApi.IMAGE_TYPE_BASE64));
    }

    @Test
    void isFaceEnableRules() {
        String ok = "{\"error_msg\":\"SUCCESS\",\"result\":{\"face_num\":1,\"face_list\":[{\"quality\":"
                + "{\"completeness\":1,\"blur\":0.4}}]}}";
        // Blur up to 0.4 passes, while 0.41, zero faces, zero completeness or a missing quality
        // object each fail.
        assertTrue(faceApi.isFaceEnable(JSON.parseObject(ok)));
        assertFalse(faceApi.isFaceEnable(JSON.parseObject(ok.replace("\"face_num\":1", "\"face_num\":0"))));
        assertFalse(faceApi.isFaceEnable(JSON.parseObject(ok.replace("\"completeness\":1", "\"completeness\":0"))));
        assertFalse(faceApi.isFaceEnable(JSON.parseObject(ok.replace("0.4", "0.41"))));
        assertFalse(faceApi.isFaceEnable(JSON.parseObject(ok.replace("\"quality\":", "\"other\":"))));
    }
}
