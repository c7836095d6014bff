package util;

import java.util.HashMap;

// Keeps a context's console messages by type ("STDOUT", "ERROR") until the host takes them.
public class ContextBuffer {
	private final HashMap<String, StringBuilder> messages = new HashMap<String, StringBuilder>();

	/**
	 * Synchronized because stream threads add while the printer takes.
	 */
	public synchronized void add(String type, String message) {
		messages.computeIfAbsent(type, k -> new StringBuilder()).append(message);
	}

	// Returns all that was added under the type since the last take, and forgets it.
	public synchronized String take(String type) {
		// Removed, not read, so the next take starts empty.
		StringBuilder sb = messages.remove(type);
		return sb == null ? "" : sb.toString();
	}
}
