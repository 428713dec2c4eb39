/*
 * MIDlet entry point. Its constructor reads the server address from the Server-URL app property,
 * with a built-in fallback, and creates the request worker. A Gateway-URL property, if present,
 * overrides the worker's url, and then the game canvas is started. Shutdown stops the worker
 * before the canvas. The class also keeps running traffic totals.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Hero extends MIDlet {
    /**
     * Cleared by BaseForm's back command.
     */
    public boolean busy = false;
    public GameCanvas gameManager;//画布
    public Display display;//显示
    public RequestWorker connection;
    public static String serverUrl;
    /**
     * Each triple counts in base 1024: index 2 holds bytes, index 1 holds kilobytes and index 0
     * holds 1024-kilobyte units.
     */
    public int[] sentBytes = new int[3], receivedBytes = new int[3];

    public Hero() {
        serverUrl = getAppProperty("Server-URL");
        if (serverUrl == null) {
            serverUrl = "203.0.113.50:8888";
        }
        connection = new RequestWorker(serverUrl, this);
        String gatewayUrl = getAppProperty("Gateway-URL");
        if (gatewayUrl != null) {
            connection.url = gatewayUrl;
        }
        display = Display.getDisplay(this);
        gameManager = new GameCanvas(this);
        gameManager.start();
    }

    public final void startApp() throws MIDletStateChangeException {
    }

    public final void pauseApp() {
        GameCanvas.stopMusic();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        connection.stop();
        connection = null;
        display.setCurrent(null);
        gameManager.stop();
    }

    public final void quit() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {
            GameCanvas.logError(e);
        }
    }

    public final void addTraffic(int trafficBytes, boolean received) {
        // Carries overflow upward. For example, starting from zero, adding 3000 received bytes
        // leaves [0, 2, 952], since 3000 / 1024 is 2 remainder 952.
        if (received) {
            receivedBytes[2] += trafficBytes;
            receivedBytes[1] += receivedBytes[2] / 1024;
            receivedBytes[0] += receivedBytes[1] / 1024;
            receivedBytes[2] = receivedBytes[2] % 1024;
            receivedBytes[1] = receivedBytes[1] % 1024;
        } else {
            sentBytes[2] += trafficBytes;
            sentBytes[1] += sentBytes[2] / 1024;
            sentBytes[0] += sentBytes[1] / 1024;
            sentBytes[2] = sentBytes[2] % 1024;
            sentBytes[1] = sentBytes[1] % 1024;
        }
    }
}
