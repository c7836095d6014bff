package util;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

// The base of a context: a working directory that an exercise's files are fetched into,
// and a console buffer that the host reads.
public abstract class TrivialContext {
	protected File baseDir;
	protected List<String> hiddens;
	protected List<String> jars;
	protected List<String> sources;
	protected String classpath;
	protected String output;
	protected Process process;
	public ContextBuffer buf;
	public OutputStream out;
	private String baseUrl;
	/**
	 * Volatile because it is set by one thread and polled by the host and tests.
	 */
	private volatile boolean running;

	protected abstract void loadContents() throws IOException;

	public abstract void configure(HashMap<String, String> map) throws IOException;

	public abstract String save(String path, String contents) throws IOException;

	public abstract int run(String[] args) throws IOException;

	public abstract Process exec(String[] args) throws IOException;

	// Reads the settings that every context shares.
	protected void initialize(HashMap<String, String> map) throws IOException {
		String dir = map.get("baseDir");
		// Without baseDir each configure gets a fresh temporary directory.
		baseDir = dir == null ? Files.createTempDirectory("context").toFile() : new File(dir);
		baseDir.mkdirs();
		baseUrl = map.get("baseUrl");
		hiddens = paths(map.get("hiddens"));
		jars = paths(map.get("jars"));
		sources = paths(map.get("sources"));
		output = map.get("output");
	}

	/**
	 * Entries are split on whitespace; a missing setting gives an empty list.
	 */
	private static List<String> paths(String value) {
		List<String> list = new ArrayList<String>();
		if (value != null)
			for (StringTokenizer st = new StringTokenizer(value); st.hasMoreTokens();)
				list.add(st.nextToken());
		return list;
	}

	// Fetches baseUrl + path, or adds an error message and returns null.
	private byte[] download(String path) {
		// The path is resolved against baseUrl as a relative URL, so baseUrl needs a trailing '/'
		// for the path to go under its last folder.
		try (InputStream in = new URL(new URL(baseUrl), path).openStream()) {
			return in.readAllBytes();
		}
		catch (IOException e) {
			// Failures are only reported on the console; callers get null and go on with the other
			// files.
			addMessage("ERROR", "<span style='color:red;'>" + escape("Cannot fetch " + path + ": " + e) + "</span>\n");
			return null;
		}
	}

	protected File downloadBinaryFileWithPath(String path) throws IOException {
		byte[] b = download(path);
		return b == null ? null : write(path, b);
	}

	protected File downloadTextFileWithPath(String path) throws IOException {
		byte[] b = download(path);
		return b == null ? null : saveContents(path, new String(b, StandardCharsets.UTF_8));
	}

	protected File saveContents(String path, String contents) throws IOException {
		return write(path, contents.getBytes(StandardCharsets.UTF_8));
	}

	// Writes the bytes to that path under baseDir, making its folders.
	private File write(String path, byte[] b) throws IOException {
		File f = new File(baseDir, path);
		// The path may name subfolders, which are made first.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	protected void addMessage(String type, String message) {
		buf.add(type, message);
	}

	private static String escape(String s) {
		// '&' goes first so the '&' of "&lt;" and "&gt;" is not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// Starts a thread that adds what the stream gives as messages of the type, as it comes,
	// and copies its bytes to os when one is given.
	protected Thread connectStream(final String type, final InputStream in, final OutputStream os) {
		Thread t = new Thread() {
			@Override
			public void run() {
				// A character split between two reads is decoded whole.
				Reader r = new InputStreamReader(new FilterInputStream(in) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						int n = super.read(b, off, len);
						if (os != null && n > 0)
							os.write(b, off, n);
						return n;
					}
				}, StandardCharsets.UTF_8);
				char[] c = new char[4096];
				try {
					for (int n; (n = r.read(c)) >= 0;)
						addMessage(type, escape(new String(c, 0, n)));
					if (os != null)
						os.close();
				}
				catch (IOException e) {
					addMessage("ERROR", escape(e.toString()) + "\n");
				}
			}
		};
		t.start();
		return t;
	}

	protected Thread connectStream(String type, InputStream in) {
		return connectStream(type, in, null);
	}

	public boolean isRunning() {
		return running;
	}

	protected void setRunning(boolean running) {
		this.running = running;
	}
}
