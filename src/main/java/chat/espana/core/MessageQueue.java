/*
 * Synchronized FIFO of objects: enqueue appends and notifies one waiting thread; dequeue returns
 * the oldest item, waiting while the queue is empty, and returns null if interrupted during that
 * wait.
 */
package chat.espana.core;

import java.util.Vector;

public class MessageQueue {

	private final Vector queue = new Vector();

	MessageQueue() {
	}

	public void enqueue(Object o) {
		synchronized (queue) {
			queue.addElement(o);
			queue.notify();
		}
	}

	Object dequeue() {
		synchronized (queue) {
			if (queue.size() == 0) {
				try {
					queue.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			try {
				Object message = queue.firstElement();
				queue.removeElementAt(0);
				return message;
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new InternalError("ERROR 555.");
			}
		}
	}
}
