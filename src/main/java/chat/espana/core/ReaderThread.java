/*
 * Reads server lines on its own thread and hands each to the Connection until the stream ends or
 * fails. Read timeouts are answered with a PING through the shared writer. stopReading closes the
 * socket from outside; the thread then ends without calling onDisconnect, while any other end of
 * reading reports onDisconnect.
 */
package chat.espana.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

public class ReaderThread extends Thread {

    ReaderThread(Connection listener, Socket socket, BufferedReader reader,
            BufferedWriter writer) {
        this.listener = listener;
        this.socket = socket;
        this.reader = reader;
        this.writer = writer;
        // Class.toString adds the "class " prefix, so the name reads "class
        // chat.espana.core.ReaderThread-Thread".
        setName(ReaderThread.class + "-Thread");
    }

    private boolean running = true;

    private boolean stopRequested = false;

    public void stopReading() {
        try {
            // The flag is set before the socket closes, so run, ending on the closed socket, skips
            // onDisconnect.
            stopRequested = true;
            socket.close();
            running = false;
        } catch (Exception ignored) {
        }
    }

    private final Socket socket;
    private final BufferedReader reader;
    private final BufferedWriter writer;

    boolean isRunning() {
        return this.running;
    }

    private final Connection listener;

    void sendLine(String line) {
        SenderThread.writeLine(listener, writer, line);
    }

    @Override
    public void run() {
        String line;
        boolean running = true;
        try {
            while (running) {
                try {
                    // A null from readLine means end of stream and ends both loops. A read timeout
                    // throws InterruptedIOException and sends "PING n" with n in epoch seconds
                    // (for example, 5000 ms gives "PING 5"), then reading resumes.
                    while ((line = reader.readLine()) != null) {
                        try {
                            // Each line is guarded on its own, so a throwing handler does not stop
                            // the reader.
                            listener.handleLine(line);
                        } catch (Throwable t) {
                            final StringWriter sw = new StringWriter();
                            final PrintWriter pw = new PrintWriter(sw);
                            t.printStackTrace(pw);
                            pw.flush();
                        }
                    }
                    running = false;
                } catch (InterruptedIOException iioe) {
                    // Read timed out: keep the connection alive
                    sendLine("PING " + (System.currentTimeMillis() / 1000));
                }
            }
        } catch (Exception ignored) {
        }
        try {
            socket.close();
        } catch (Exception ignored) {
        }
        // Only an end not asked for through stopReading marks the thread stopped and reports the
        // disconnect.
        if (!stopRequested) {
            this.running = false;
            listener.onDisconnect();
        }
    }

}
