/*
 * Runs stubs/dbm6000.py with python3 as a separate process on two loopback ports picked once per
 * instance, and collects each line it prints. Tests can restart it with options, wait for a line
 * showing that a request arrived, and type commands on its standard input. A reader thread fills
 * the shared line list, and every access locks it. stop empties the list, so waits after a restart
 * see only the new process.
 */
package harness;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The DBM-6000 stand-in (stubs/dbm6000.py) on loopback ports, and what it printed.
 */
public class Dbm6000Stub {
    public final int udpPort, httpPort;
    Process process;
    final List<String> lines = new ArrayList<>();

    Dbm6000Stub() throws IOException {
        // Binding to port 0 lets the system pick a free port; the sockets close at once so the
        // script can bind the same numbers.
        try (DatagramSocket udp = new DatagramSocket(0); ServerSocket http = new ServerSocket(0)) {
            udpPort = udp.getLocalPort();
            httpPort = http.getLocalPort();
        }
    }

    /** Starts it with these options (licence figures...) after the ports */
    public synchronized void start(String... options) throws Exception {
        stop();
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/dbm6000.py",
                "--udp-port", String.valueOf(udpPort), "--http-port", String.valueOf(httpPort)));
        cmd.addAll(Arrays.asList(options));
        // Error output is merged, so the reader thread sees it too.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final Process started = process;
        // Destroys the process if the JVM exits without a call to stop.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread t = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
            }
        });
        // As a daemon, the thread does not keep the JVM alive; it ends when the process output
        // closes.
        t.setDaemon(true);
        t.start();
        // A start that prints no READY line within 5 s fails with everything the process printed.
        if (!waitFor("READY")) throw new IllegalStateException("the DBM-6000 stand-in did not start: " + lines());
    }

    public synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
        clear();
    }

    public List<String> lines() {
        synchronized (lines) {
            // Returns a copy, so callers can iterate while the reader thread adds lines.
            return new ArrayList<>(lines);
        }
    }

    public void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /** Waits up to 5 s for a line that starts so */
    public boolean waitFor(String start) throws InterruptedException {
        // Fifty tries 100 ms apart make the 5 s; earlier lines count too, since nothing clears the
        // list between waits.
        for (int i = 0; i < 50; i++) {
            for (String line : lines())
                if (line.startsWith(start)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** Types a line on its standard input, such as "badge 1234 1" */
    public void type(String line) throws IOException, InterruptedException {
        OutputStream os = process.getOutputStream();
        os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
        // A badge line is confirmed by a BADGE line of output, any other line by its own echo; the
        // result of the wait is not checked.
        waitFor(line.startsWith("badge") ? "BADGE" : line);
    }
}
