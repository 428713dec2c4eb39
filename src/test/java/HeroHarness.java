/*
 * Boots the emulator on a copy of stubs/hero.jad whose server address is rewritten to a local
 * HttpServer on a free port. It keeps the MIDlet, its canvas and the first displayable in static
 * fields for all test classes. The server's handler and the test thread share the answers,
 * requests and cookies maps, all guarded by the answers monitor. answer stores a one-shot body for
 * a request code; the handler removes it when that code arrives and records the request; await
 * blocks until that record appears and the game is no longer busy. A test must call answer before
 * triggering the request and await after.
 */
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real Hero once, headless, with a local HTTP server in the game server's place:
// a test sets the answer to a request code, then reads back the bytes the game sent for it.
public final class HeroHarness {
    public static Hero hero;
    public static GameCanvas game;
    public static Displayable shownAtStart;
    public static String setCookie;//sent with the next answer
    /**
     * Both maps are keyed by the request code, the first byte of each body. answers holds one-shot
     * replies; requests holds the last body received for each code.
     */
    static final Map<Integer, byte[]> answers = new HashMap<>(), requests = new HashMap<>();
    /**
     * The Cookie header of the last request for each code, or null when the game sent none.
     */
    static final Map<Integer, String> cookies = new HashMap<>();

    /**
     * Synchronized so that two test classes starting at once cannot boot two MIDlets; later calls
     * return the running canvas.
     */
    public static synchronized GameCanvas start() throws Exception {
        if (game != null) {
            return game;
        }
        // Port 0 lets the system pick a free port, which is read back below for the jad.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hero/gh", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] answer;
            synchronized (answers) {
                // Removing the answer makes it one-shot: a second request with the same code gets
                // 404 unless the test answers again.
                answer = answers.remove((int) body[0]);
                if (answer == null && body[0] == 58) {
                    answer = bytes(false, 0);//the canvas's poll: no unread messages
                }
                // A cookie set by a test goes out once, on whichever response comes next.
                if (setCookie != null) {
                    ex.getResponseHeaders().add("Set-Cookie", setCookie);
                    setCookie = null;
                }
                if (answer == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    // HttpServer takes -1 to mean no body, while 0 would mean chunked, so an empty
                    // answer must not pass 0.
                    ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
                    ex.getResponseBody().write(answer);
                }
                ex.close();
                // The request is recorded only after the response is closed. A waiting await
                // therefore wakes once the game has its answer, though the game may not have
                // handled it yet.
                requests.put((int) body[0], body);
                cookies.put((int) body[0], ex.getRequestHeaders().getFirst("Cookie"));
                answers.notifyAll();
            }
        });
        server.start();
        File jad = File.createTempFile("hero", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("stubs/hero.jad")), StandardCharsets.UTF_8);
        Files.write(jad.toPath(), text.replace("127.0.0.1:8888", "127.0.0.1:" + server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
        // The emulator keeps the record store in memory and loads classes from the system class
        // loader, so the test classpath supplies Hero.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Hero", "--propertiesjad", jad.getPath()});
        hero = (Hero) MIDletBridge.getCurrentMIDlet();
        game = hero.gameManager;
        // Polls up to 50 times at 50 ms intervals, about 2.5 seconds, for the first screen.
        for (int i = 0; i < 50 && shownAtStart == null; i++) {
            Thread.sleep(50);
            shownAtStart = hero.display.getCurrent();
        }
        return game;
    }

    public static void answer(int code, byte[] body) {
        synchronized (answers) {
            answers.put(code, body);
            // Dropping an old request for the code makes await wait for a new one.
            requests.remove(code);
        }
    }

    // waits until the game sent this code and handled the answer; returns what it sent
    public static byte[] await(int code) throws InterruptedException {
        // One 5-second deadline covers both waits below.
        long end = System.currentTimeMillis() + 5000;
        synchronized (answers) {
            while (!requests.containsKey(code) && System.currentTimeMillis() < end) {
                answers.wait(100);
            }
        }
        // The request is recorded before the game handles the answer, so this waits for the busy
        // flag to drop.
        while (hero.busy && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        // After a timeout, the test fails here rather than going on with a null body.
        assertTrue("request " + code + " was not sent", requests.containsKey(code));
        return requests.remove(code);
    }

    // chooses a main menu entry with the fire key, after closing any message
    public static void choose(String label) {
        game.messages = game.extraLines = null;
        game.listScreen = false;
        // indexOf gives -1 when the label is not in menuLabels.
        game.menuIndex = java.util.Arrays.asList(GameCanvas.menuLabels).indexOf(label);
        press(Canvas.FIRE);
    }

    public static void press(int gameAction) {
        // The key code for a game action is looked up from the canvas rather than fixed.
        game.keyPressed(game.getKeyCode(gameAction));
    }

    // the DataOutputStream encoding of booleans, bytes, ints and strings
    public static byte[] bytes(Object... values) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            for (Object v : values) {
                // Integers take four bytes and strings get a two-byte length prefix, so a single
                // byte must be passed as a Byte. Any other value must be a byte[], which is
                // written raw; otherwise the cast throws.
                if (v instanceof Boolean) out.writeBoolean((Boolean) v);
                else if (v instanceof Byte) out.writeByte((Byte) v);
                else if (v instanceof Integer) out.writeInt((Integer) v);
                else if (v instanceof String) out.writeUTF((String) v);
                else out.write((byte[]) v);
            }
            return bo.toByteArray();
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream does not throw IOException, so this is not
            // expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
