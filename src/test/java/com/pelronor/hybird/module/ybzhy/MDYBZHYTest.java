/*
 * Runs the JavaScript-facing jobs of MDYBZHY through Example against one FaceServer process
 * started for the whole class, and checks each job's callback JSON. startServerAndMakePictures
 * launches the server on a free port, reads its printed address and draws the pictures that the
 * tests hand to the camera, the face SDK or the fs folder. Each test builds its host with host(),
 * sets which pictures and permissions it wants, calls start() so the phone registers, then calls
 * answer() once per job. The server keeps its people and templates for as long as the process
 * runs, so tests are kept apart by their device ids, not by a fresh server.
 */
package com.pelronor.hybird.module.ybzhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.module.ybzhy.data.SettingData;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each job of MDYBZHY run in the example host against the face server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MDYBZHYTest {
    private static final String FS_FACE = "{\"modelPhoto\":\"fs://face.png\",\"Introduce\":false";
    /**
     * One process shared by every test; what one test registers or adds stays on the server for
     * the tests after it.
     */
    private static Process server;
    private static String address;
    private static File face;
    /**
     * Same size as face but split across instead of down, so half of the picture is dark where
     * face is light and the server's grey comparison does not match them.
     */
    private static File other;
    private static File photo;
    /**
     * An empty file, used as a camera result that holds no picture.
     */
    private static File notAPicture;

    @Rule
    public TestName testName = new TestName();

    @BeforeClass
    public static void startServerAndMakePictures() throws Exception {
        // Port "0" lets the server take a free port. Merging stderr into stdout means that a
        // server failing at start gives its error as the line read below, not a silent block.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FaceServer.java", "0")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its listening line.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        address = line.substring(line.indexOf("http"));
        File dir = Files.createTempDirectory("pictures").toFile();
        // deleteOnExit deletes in reverse order of registration, so the pictures registered after
        // the folder are deleted first and the folder is empty by the time its turn comes.
        dir.deleteOnExit();
        face = picture(new File(dir, "face.png"), 240, 240, true);
        other = picture(new File(dir, "other.png"), 240, 240, false);
        photo = picture(new File(dir, "photo.png"), 300, 400, true);
        notAPicture = new File(dir, "empty.jpg");
        notAPicture.createNewFile();
        notAPicture.deleteOnExit();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** A dark half and a light half, split down the middle or across. */
    private static File picture(File file, int width, int height, boolean split) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // With split true and width 240, columns 0 to 119 get 0x303030 and columns 120 to
                // 239 get 0xe0e0e0, so (200, 20) is light. With split false the rows are divided
                // instead, so (200, 20) is dark.
                image.setRGB(x, y, (split ? x < width / 2 : y < height / 2) ? 0x303030 : 0xe0e0e0);
            }
        }
        ImageIO.write(image, "png", file);
        file.deleteOnExit();
        return file;
    }

    /** A host for a phone of this test's own, on the test's face server. */
    private Example host() {
        Example host = new Example();
        host.server = address;
        // The method name gives each test a device id of its own on the shared server.
        host.device = testName.getMethodName();
        // Bounds each wait in start() and call(); tests that expect no callback lower it so they
        // don't sit out the full time.
        host.seconds = 20;
        return host;
    }

    /** Calls the job and returns the data of the callback it answers to the page's id. */
    private static JSONObject answer(Example host, String job, String param) throws Exception {
        // Cleared so that a callback left by an earlier job is not taken as this job's answer.
        host.webview.callbacks.clear();
        List<CallbackInfo> callbacks = host.call(job, param);
        assertFalse(job + " answers", callbacks.isEmpty());
        // "cb" is the callback id that Example.call hands to every job.
        assertEquals("cb", callbacks.get(0).callbackId);
        return new JSONObject(callbacks.get(0).data);
    }

    private static BufferedImage decode(String base64) throws Exception {
        // The MIME decoder also accepts Base64 that is split into lines.
        return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }

    @Test
    public void registersANewPhoneAndGetUserFindsItAgain() throws Exception {
        Example host = host();
        host.start();
        // start() returns once personId is nonzero, and the server numbers people from 1.
        long created = SettingData.getInstance().getPersonId();
        assertTrue(created > 0);
        // the settings are lost, as on a new install: the person is found, not created again
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingData.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().remove("PersonId").commit();
        // No callback is expected from getUser, so a short wait is enough.
        host.seconds = 2;
        assertTrue(host.call("getUser", "").isEmpty());
        // The same id comes back: the phone's person was looked up again on the server instead of
        // being created anew, which would have given a higher id.
        assertEquals(created, SettingData.getInstance().getPersonId());
    }

    @Test
    public void makeModelAddsTheCameraPictureThatGetModelReturns() throws Exception {
        Example host = host();
        host.photo = photo.getPath();
        host.fs = other.getPath();
        host.start();
        // A fresh phone has no template yet.
        assertFalse(answer(host, "getModel", "").getBoolean("status"));
        // an earlier aliveCheck's template is not added again by makeModel's replies
        answer(host, "aliveCheck", "{\"modelPhoto\":\"fs://other.png\",\"Introduce\":false}");
        JSONObject made = answer(host, "makeModel", "");
        assertTrue(made.getBoolean("status"));
        assertEquals(0, made.getInt("code"));
        JSONObject model = answer(host, "getModel", "");
        assertTrue(model.getBoolean("status"));
        BufferedImage template = ImageIO.read(new File(model.getString("photo")));
        assertEquals(240, template.getWidth());
        assertEquals(240, template.getHeight());
        // The camera picture is split down the middle, so (200, 20) is light, 0xe0 = 224 in its
        // low byte; other.png is split across and is dark there, 0x30 = 48.
        assertTrue("the camera picture, light on the right", (template.getRGB(200, 20) & 0xff) > 128);
    }

    @Test
    public void getPersennelFaceAnswersTheCameraPictureCutTo240() throws Exception {
        Example host = host();
        host.photo = photo.getPath();
        host.start();
        JSONObject answer = answer(host, "getPersennelFace", "");
        assertEquals(0, answer.getInt("code"));
        BufferedImage cut = decode(answer.getString("photo"));
        assertEquals(240, cut.getWidth());
        // The camera gave 300x400, so the answer is a 240x240 cut, not the whole picture.
        assertEquals(240, cut.getHeight());
    }

    @Test
    public void aliveCheckVerifiesTheSameFace() throws Exception {
        Example host = host();
        host.face = face.getPath();
        host.fs = face.getPath();
        // called at once on a new phone, before its registration is answered
        host.seconds = 0;
        host.start();
        host.seconds = 20;
        JSONObject answer = answer(host, "aliveCheck", FS_FACE + "}");
        assertTrue(answer.getBoolean("status"));
        // msgAlive 0 is the answer for a match; the same picture was both captured and used as the
        // template.
        assertEquals(0, answer.getInt("msgAlive"));
        assertEquals(240, decode(answer.getString("acqPhoto")).getWidth());
        JSONObject missing = answer(host, "aliveCheck", "{\"modelPhoto\":\"fs://missing.png\",\"Introduce\":false}");
        assertFalse(missing.getBoolean("status"));
        assertEquals(1, missing.getInt("msgAlive"));
    }

    @Test
    public void aliveCheckAfterTheIntroductionRejectsAnotherPicture() throws Exception {
        Example host = host();
        host.face = face.getPath();
        host.start();
        String template = Base64.getEncoder().encodeToString(Files.readAllBytes(other.toPath()));
        // Introduce is left out here, so Example has to tap the introduction's start button before
        // the capture runs. The template is other.png sent inline as Base64; its dark and light
        // halves lie across where the captured face has them down the middle, so the two do not
        // match.
        JSONObject answer = answer(host, "aliveCheck", new JSONObject().put("modelPhoto", template).toString());
        assertFalse(answer.getBoolean("status"));
        assertEquals(1, answer.getInt("msgAlive"));
    }

    @Test
    public void checkAliveAnswersTheCapturedFace() throws Exception {
        Example host = host();
        host.face = face.getPath();
        host.start();
        JSONObject answer = answer(host, "checkAlive", "{}");
        // checkAlive answers status as an int, 1 for success, where aliveCheck answers a boolean.
        assertEquals(1, answer.getInt("status"));
        assertEquals(0, answer.getInt("code"));
        // photo is itself JSON text whose images object holds the capture under key "0".
        assertTrue(new JSONObject(answer.getString("photo")).getJSONObject("images").has("0"));
    }

    @Test
    public void noFaceInTheCaptureAnswersMinusOne() throws Exception {
        Example host = host();
        host.fs = face.getPath();
        // host.face stays null, so the face SDK's camera sees no face.
        host.start();
        JSONObject checked = answer(host, "checkAlive", "{\"Introduce\":false}");
        assertEquals(0, checked.getInt("status"));
        // A capture without a face gives code -1 here and msgAlive -1 from aliveCheck below.
        assertEquals(-1, checked.getInt("code"));
        JSONObject verified = answer(host, "aliveCheck", FS_FACE + "}");
        assertFalse(verified.getBoolean("status"));
        assertEquals(-1, verified.getInt("msgAlive"));
    }

    @Test
    public void cameraReturningNoPictureAnswersMinusOne() throws Exception {
        Example host = host();
        host.photo = notAPicture.getPath();
        host.start();
        JSONObject made = answer(host, "makeModel", "");
        assertFalse(made.getBoolean("status"));
        // An empty file as the camera result gives -1 from both camera jobs, and getPersennelFace
        // answers an empty photo.
        assertEquals(-1, made.getInt("code"));
        JSONObject taken = answer(host, "getPersennelFace", "");
        assertEquals(-1, taken.getInt("code"));
        assertEquals("", taken.getString("photo"));
    }

    @Test
    public void emptyParamGivesNoCallback() throws Exception {
        Example host = host();
        host.start();
        // The jobs are expected to stay silent, so one second suffices.
        host.seconds = 1;
        assertTrue(host.call("aliveCheck", "").isEmpty());
        assertTrue(host.call("checkAlive", "").isEmpty());
    }

    @Test
    public void refusedPermissionShowsTheDialogAndNoCallback() throws Exception {
        Example host = host();
        // Only the camera permission is refused; the others are still granted in start().
        host.deny = true;
        host.photo = photo.getPath();
        host.start();
        host.seconds = 1;
        assertTrue(host.call("makeModel", "").isEmpty());
        // The refusal shows a dialog and gives the page no callback.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void serverFailuresAnswerTheJobsCallback() throws Exception {
        // Answers every request with HTTP 200 and resultCode 1, so the replies arrive as JSON and
        // the module sees a failure from the server, not from the connection.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            byte[] reply = "{\"resultCode\":1,\"message\":\"down\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        failing.start();
        Example host = host();
        host.server = "http://127.0.0.1:" + failing.getAddress().getPort();
        // Registration fails on this server as well, so personId stays 0 and start() waits only
        // these 2 seconds.
        host.seconds = 2;
        host.start();
        for (String job : new String[]{"getUser", "getModel"}) {
            JSONObject answer = answer(host, job, "");
            assertFalse(answer.getBoolean("status"));
            // The server's message is passed to the page as error.
            assertEquals("down", answer.getString("error"));
        }
        failing.stop(0);
    }

    @Test
    public void unreachableServerAnswersMinusTwoToTheJobsCallback() throws Exception {
        // Binding to port 0 and closing again gives a loopback port that was free a moment ago and
        // now has no listener, so each request fails to connect.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        Example host = host();
        host.server = "http://127.0.0.1:" + closed.getLocalPort();
        host.seconds = 2;
        host.start();
        for (String job : new String[]{"getUser", "getModel", "makeModel"}) {
            JSONObject answer = answer(host, job, "");
            assertFalse(answer.getBoolean("status"));
            // A failed connection answers code -2, unlike the server-side failure above, which
            // passes on the message.
            assertEquals(-2, answer.getInt("code"));
        }
    }

    @Test
    public void liveChecksSaveTheSettingsOfTheirParam() throws Exception {
        Example host = host();
        host.fs = face.getPath();
        host.start();
        SettingData settings = SettingData.getInstance();
        answer(host, "aliveCheck", FS_FACE + ",\"singleAliveMotionTime\":5,\"cameraId\":0,\"aliveMotionNum\":3}");
        // Reloads from the file, so the asserts check what the job saved and not only the values
        // held in memory.
        settings.updateData(RuntimeEnvironment.getApplication());
        assertEquals(5, settings.getSingleAliveMotionTime());
        assertEquals(3, settings.getAliveMotionNum());
        assertFalse(settings.isIntroduce());
        // out of range: the saved values stay
        answer(host, "aliveCheck", FS_FACE + ",\"singleAliveMotionTime\":11,\"cameraId\":1,\"aliveMotionNum\":7}");
        settings.updateData(RuntimeEnvironment.getApplication());
        assertEquals(5, settings.getSingleAliveMotionTime());
        assertEquals(3, settings.getAliveMotionNum());
        assertEquals(1, settings.getCameraId());
        // checkAlive keeps its time as ModelOverTime, and a missing aliveMotionNum is 2
        answer(host, "checkAlive", "{\"singleAliveMotionTime\":4,\"cameraId\":0,\"Introduce\":false}");
        settings.updateData(RuntimeEnvironment.getApplication());
        assertEquals(4, settings.getModelOverTime());
        assertEquals(5, settings.getSingleAliveMotionTime());
        assertEquals(2, settings.getAliveMotionNum());
        assertEquals(0, settings.getCameraId());
    }
}
