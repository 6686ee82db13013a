/*
 * Brings up the local HTTP servers the tests use, by running python scripts from the project base
 * directory, and lets tests read from the directory server. For each URL, start launches the
 * script only when nothing answers there with 200 and the script file exists. Every process
 * started is kept in started and destroyed by one shutdown hook at JVM exit. waitFor idles
 * Robolectric's main looper between polls, so results that worker threads post get delivered while
 * a test waits.
 */
package com.syledor.tapatalkmuslmah;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.shadows.ShadowLooper;

/** Starts the python stand-ins of stubs/ for the tests unless they answer already; stops them at JVM exit. */
public class StubServers {
    /**
     * Base of the directory server; calls() and tests build request URLs from it.
     */
    public static final String DIRECTORY = "http://127.0.0.1:8470/";
    static final ArrayList<Process> started = new ArrayList<Process>();

    public static synchronized void start() {
        ensure(DIRECTORY, "stubs/directory_server.py");
        ensure("http://127.0.0.1/mobiquo/mobiquo.php", "stubs/forum_server.py");
    }

    /** Runs the main looper until c holds (an exception counts as not yet), failing after about 10 s. */
    public static void waitFor(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            try {
                if (c.getAsBoolean()) return;
            } catch (RuntimeException notYet) {
            }
            Thread.sleep(50);
        }
        Assert.fail("timed out");
    }

    /** The directory server's recorded requests as JSON text. */
    public static String calls() {
        return get(DIRECTORY + "_calls");
    }

    static void ensure(String url, String script) {
        File root = new File(System.getProperty("basedir", "."));
        // A server that already answers is reused; a missing script is skipped silently, and the
        // tests then fail on their own requests.
        if (answers(url) || !new File(root, script).exists()) return;
        try {
            final Process p = new ProcessBuilder("python3", script).directory(root).inheritIO().start();
            started.add(p);
            // Only the first process registers the hook, which walks the whole list at exit and so
            // also stops processes added later.
            if (started.size() == 1) {
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        for (Process s : started) s.destroy();
                    }
                });
            }
            // Polls every 200 ms for up to 15 s; a process that has exited fails at once instead
            // of waiting out the time.
            long end = System.currentTimeMillis() + 15000;
            while (!answers(url)) {
                if (!p.isAlive() || System.currentTimeMillis() > end)
                    throw new IllegalStateException(script + " does not answer at " + url);
                Thread.sleep(200);
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + script, e);
        }
    }

    static boolean answers(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(3000);
            int code = c.getResponseCode();
            c.disconnect();
            // Only status 200 counts; a 404, a timeout or a refused connection all mean "not
            // answering".
            return code == 200;
        } catch (Exception e) {
            return false;
        }
    }

    public static String get(String url) {
        try {
            InputStream in = new URL(url).openStream();
            // With the \A delimiter next() returns the whole body as one token; an empty body
            // gives "", and so does any failure.
            Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String text = s.hasNext() ? s.next() : "";
            in.close();
            return text;
        } catch (Exception e) {
            return "";
        }
    }
}
