/*
 * The tests' and the example's handle on the sign-in service stand-in (StandInServer), which runs
 * in a child JVM of its own: an HTTPS server inside the Robolectric JVM breaks on Conscrypt. It
 * starts the child once, talks to it over its stdin/stdout and stops it with this JVM. The
 * child's console lines are echoed here as "[stand-in] ...". Robolectric loads test classes once per
 * sandbox, so every copy hands its calls to the one the system class loader holds: one child per JVM.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class StandIn {
    private static volatile Process process;
    private static Writer stdin;
    private static final List<String> lines = new ArrayList<>();
    private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private static boolean hooked;
    private static final Class<?> HOME = home();

    private StandIn() {}

    private static Class<?> home() {
        try {
            Class<?> c = Class.forName(StandIn.class.getName(), true, ClassLoader.getSystemClassLoader());
            return c == StandIn.class ? null : c;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Object home(String method, Class<?>[] types, Object... args) {
        try {
            return HOME.getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in unless it runs; returns once it listens (waiting up to 10 min while another one holds port 443). */
    public static synchronized void start() {
        if (HOME != null) {
            home("start", new Class<?>[0]);
            return;
        }
        if (process != null && process.isAlive()) return;
        if (!hooked) {
            Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
            hooked = true;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String tls = System.getProperty("stand.in.tls", "target/tls");
        String classes = System.getProperty("stand.in.classes", "target/test-classes");
        try {
            synchronized (lines) { lines.clear(); }
            answers.clear();
            Process p = new ProcessBuilder(java, "-Xmx128m", "-XX:TieredStopAtLevel=1", "-cp", classes, "standin.server.StandInServer", tls)
                    .redirectErrorStream(true).start();
            process = p;
            stdin = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> read(p), "stand-in console");
            reader.setDaemon(true);
            reader.start();
            String first = await(l -> l.startsWith("listening") || l.startsWith("exited"), 600_000);
            if (first != null && first.startsWith("listening")) return;
            stop();
            throw new IllegalStateException("stand-in did not start: " + first);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in did not start", e);
        }
    }

    /** Stops the stand-in (closing its stdin stops it). */
    public static synchronized void stop() {
        if (HOME != null) {
            home("stop", new Class<?>[0]);
            return;
        }
        Process p = process;
        process = null;
        if (p == null) return;
        try {
            stdin.close();
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly();
        } catch (IOException | InterruptedException e) {
            p.destroyForcibly();
        }
    }

    /** Sends one command line (see StandInServer's top comment) and returns its one-line answer. */
    public static synchronized String command(String line) {
        if (HOME != null) return (String) home("command", new Class<?>[] {String.class}, line);
        start();
        try {
            if (line.trim().equals("reset")) synchronized (lines) { lines.clear(); }
            stdin.write(line + "\n");
            stdin.flush();
            String answer = answers.poll(10, TimeUnit.SECONDS);
            if (answer == null) throw new IllegalStateException("stand-in did not answer " + line);
            return answer;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next console line starting with prefix (e.g. "SMS 13800000000"), waiting up to millis; null if none came. */
    public static String awaitLine(String prefix, long millis) {
        if (HOME != null) return (String) home("awaitLine", new Class<?>[] {String.class, long.class}, prefix, millis);
        return await(l -> l.startsWith(prefix), millis);
    }

    private interface Match { boolean test(String line); }

    private static String await(Match m, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (lines) {
            while (true) {
                for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                    String l = it.next();
                    if (m.test(l)) {
                        it.remove();
                        return l;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    private static void read(Process p) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                System.out.println("[stand-in] " + l);
                if (l.startsWith("= ")) {
                    answers.add(l.substring(2));
                } else {
                    synchronized (lines) {
                        lines.add(l);
                        if (lines.size() > 1000) lines.remove(0);
                        lines.notifyAll();
                    }
                }
            }
        } catch (IOException ignored) {
        }
        if (p == process) synchronized (lines) {
            lines.add("exited");
            lines.notifyAll();
        }
    }
}
