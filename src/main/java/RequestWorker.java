/*
 * Background sender that posts queued requests over HTTP one at a time and passes each reply to
 * the listener that queued it. enqueue adds the payload, listener and type to three parallel
 * vectors and wakes the worker thread. run takes the oldest entry under the object's lock and
 * calls send outside it, so new requests can be queued while one is in progress. send marks hero
 * as busy, posts with gateway headers and any saved session cookie, reads the body, records the
 * traffic on hero, and calls onResponse or onError. stop sets a flag and wakes the thread; a
 * request already being sent still finishes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestWorker implements Runnable
{
    private Hero hero;

    String url = "http://10.0.0.172/hero/gh";
    /**
     * volatile so that a stop call from another thread is seen by the run loop, which checks it
     * outside the lock.
     */
    private volatile boolean stopped = false;

    /**
     * Used only when the server gives no Content-Length; longer bodies are cut at 20480 bytes and
     * reported as error 601.
     */
    private int bufferSize = 20480;
    private String host;
    /**
     * Holds only the name=value part of the latest Set-Cookie, and it is sent on every later
     * request.
     */
    private String cookie;

    /**
     * Parallel queues: position 0 of all three vectors describes the same request, and they are
     * only changed together while holding this object's lock.
     */
    private Vector payloads = new Vector(1);
    private Vector callbacks = new Vector(1);
    private Vector types = new Vector(1);

    public RequestWorker(final String host, Hero hero)
    {
        this.hero = hero;
        this.host = host;
        // The worker starts here and waits right away until the first enqueue.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * synchronized so the three appends happen as one step for run; notify wakes the single worker
     * if it is waiting.
     */
    public final synchronized void enqueue(byte[] data, ResponseListener listener, byte type) throws IOException {
        this.payloads.addElement(data);
        this.callbacks.addElement(listener);
        this.types.addElement(new Byte(type));
        this.notify();
    }

    public final void run() {
        while (!this.stopped) {
            byte[] data;
            ResponseListener listener;
            byte type;
            synchronized (this) {
                // A loop rather than an if, so a wake-up with an empty queue waits again, unless
                // stop has set the flag, in which case run returns.
                while (this.payloads.size() == 0) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                    }
                    if (this.stopped)
                        return;
                }

                // Entries are taken first in, first out.
                data = (byte[])this.payloads.elementAt(0);
                listener = (ResponseListener)this.callbacks.elementAt(0);
                type = ((Byte)this.types.elementAt(0)).byteValue();

                this.payloads.removeElementAt(0);
                this.callbacks.removeElementAt(0);
                this.types.removeElementAt(0);
            }
            // Called outside the lock, so a slow network call never blocks enqueue.
            send(data, listener, type);
        }
    }

    private void send(byte[] data, ResponseListener listener, byte type) {
        HttpConnection connection = null;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        int length = data.length;
        try
        {
            this.hero.busy = true;

            // The third argument asks the connection to use timeouts, so a stalled request ends
            // with an IOException.
            connection = (HttpConnection)Connector.open(this.url, Connector.READ_WRITE, true);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "S60.1.0");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", Integer.toString(length));
            connection.setRequestProperty("X-Online-Host", this.host);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Accept", "*/*");
            if (this.cookie != null) {
                connection.setRequestProperty("Cookie", this.cookie);
            }
            outputStream = connection.openOutputStream();
            outputStream.write(data);

            // Counted as sent traffic as soon as the body is written, before the response code is
            // known.
            this.hero.addTraffic(length, false);

            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                inputStream = connection.openInputStream();
                int contentLength = (int)connection.getLength();
                // A known length gets a buffer of exactly that size; for example, getLength 300
                // gives 300 bytes. An unknown length (-1) falls back to bufferSize.
                byte[] buffer = contentLength != -1 ? new byte[contentLength] : new byte[this.bufferSize];
                int readLength = 0;
                // The loop stops on 0 or -1: a zero-length read once the buffer is full, or -1 at
                // the end of the stream.
                int count;
                // read in chunks of at most 128 bytes until the buffer is full or the stream ends
                while ((count = inputStream.read(buffer, readLength, (buffer.length - readLength) <= 128 ? (buffer.length - readLength) : 128)) > 0) {
                    readLength += count;
                }
                // Bytes still waiting after the buffer fills mean the body was too large; the
                // error is reported, but the truncated data is still passed on below.
                if (inputStream.available() > 0) {
                    listener.onError(601, "传输的内容太大.");
                }

                // A short read of a declared length is reported too, and processing continues.
                if (contentLength != -1 && readLength != contentLength) {
                    listener.onError(102, "传输的内容大小未知.");
                }
                String cookie = connection.getHeaderField("Set-Cookie");
                if (cookie != null) {
                    // Keeps the text before the first semicolon and drops attributes such as path
                    // or expiry.
                    int end = cookie.indexOf(';');
                    this.cookie = end != -1 ? cookie.substring(0, end) : cookie;
                }

                // An unknown length never equals the buffer size, so the filled part is copied;
                // for example, reading 1500 bytes into the 20480-byte buffer hands over a
                // 1500-byte array.
                if (contentLength != buffer.length) {
                    byte[] received = new byte[readLength];
                    System.arraycopy(buffer, 0, received, 0, readLength);

                    this.hero.addTraffic(received.length, true);

                    listener.onResponse(received, type);
                } else {
                    this.hero.addTraffic(buffer.length, true);

                    listener.onResponse(buffer, type);
                }

            }
            else
            {
                // For a non-200 status, the status code and message go to onError and the body is
                // not read.
                listener.onError(responseCode, connection.getResponseMessage());
            }
        } catch (IOException e) {
            // 101 marks any I/O failure, including connect, write and read errors.
            listener.onError(101, new StringBuffer().append("网络连接出错: ").append(e.getMessage()).toString());
            GameCanvas.logError(e);
        } finally {
            // Input, output and connection are closed in separate try blocks, so one failed close
            // does not skip the others.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException error) {
                    GameCanvas.logError(error);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException error) {
                    GameCanvas.logError(error);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException error) {
                    GameCanvas.logError(error);
                }
            }
            listener = null;
            // Cleared on every path, success or failure, so hero never stays busy after a request.
            this.hero.busy = false;
            System.gc();
        }
    }

    /**
     * The flag is set before the notify under the lock, so a waiting worker sees it when it wakes;
     * a request in progress is not interrupted.
     */
    public final void stop() {
        this.stopped = true;
        synchronized (this) {
            this.notify();
        }
    }
}
