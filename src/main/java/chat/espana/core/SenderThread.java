package chat.espana.core;

import java.io.BufferedWriter;

/**
 * Drains the MessageQueue and sends each line through the connection, at most one line per second.
 */
public class SenderThread extends Thread {

	private final MessageQueue queue;
	private final Connection connection;

	SenderThread(Connection connection, MessageQueue queue) {
		this.connection = connection;
		this.queue = queue;
		setName(SenderThread.class + "-Thread");
	}

	// Writes a single line terminated by CRLF.
	static void writeLine(Connection connection, BufferedWriter out, String message) {
		// Cut down the line if too long
		if (message.length() > (connection.getMaxLineLength() - 2)) {
			// Keeps 2 characters for the CRLF. For example, with a maximum of 512 the message is
			// cut to 510 characters.
			message = message.substring(0, connection.getMaxLineLength() - 2);
		}
		// Since we're multi threaded, make sure we gain exclusive
		// access to the BufferedWriter before writing out.
		synchronized (out) {
			try {
				// Write errors are ignored, so a line that fails to send is dropped without
				// notice.
				out.write(message + "\r\n");
				out.flush();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void run() {
		boolean running = true;
		while (running) {
			try {
				// Sleeping before each dequeue throttles output to one line per second. An
				// interrupt during the sleep ends the loop.
				Thread.sleep(1000);
				// Blocked wait for next message
				String message = (String) queue.dequeue();
				// When we receive null, stop this thread
				if (message != null) {
					// A null from the queue stops the thread, so enqueue(null) acts as the stop
					// signal.
					connection.sendRawLine(message);
				} else {
					running = false;
				}
			} catch (InterruptedException ex) {
				running = false;
			}
		}
	}
}
