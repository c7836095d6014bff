/*
 * Tests a generic context against files served through file URLs. Each test calls configure, which
 * writes a fresh files folder, points baseUrl at it and baseDir at a work folder, and then checks
 * the files written into work, the classpath and the console buffer. Default settings give compile
 * commands for the txt and err extensions, and extra key=value settings add keys or replace
 * defaults. The run test polls the buffer until the program ends.
 */
package samples.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenericContextTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Exposes the protected classpath field so the tests can inspect it.
	 */
	static class Context extends GenericContext {
		String classpath() {
			return classpath;
		}
	}

	private File work;

	private Context configure(String... settings) throws Exception {
		File files = tmp.newFolder("files");
		write(new File(files, "a.txt"), "text\n");
		write(new File(files, "h.bin"), "hidden");
		write(new File(files, "lib.jar"), "jar");
		work = new File(tmp.getRoot(), "work");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("baseUrl", files.toURI().toString());
		map.put("baseDir", work.getPath());
		map.put("sources", "a.txt");
		map.put("compileCommand.txt", "cp %2$s.%3$s %2$s.out");
		map.put("compileCommand.err", "cat missing");
		// A setting splits at its first '=', so "jars=lib.jar missing.jar" gives the key jars with
		// both paths as its value.
		for (String s : settings)
			map.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		Context c = new Context();
		c.configure(map);
		return c;
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(work, path).toPath()), "UTF-8");
	}

	// Waits until the program has ended and the console shows the prompt again.
	private static String console(Context c) throws Exception {
		String s = "";
		// Polls up to 500 times at 10 ms each, about five seconds, and stops early only once the
		// program has ended and the collected text ends with the escaped prompt tail.
		for (int i = 0; i < 500 && (c.isRunning() || !s.endsWith("&gt; </span>")); ++i) {
			Thread.sleep(10);
			s += c.buf.take("STDOUT");
		}
		return s;
	}

	@Test
	public void load() throws Exception {
		Context c = configure("hiddens=h.bin", "jars=lib.jar missing.jar", "compileCommand=touch all.done");
		assertEquals("text\n", read("a.txt"));
		assertEquals("text\n", read("a.out"));
		assertEquals("hidden", read("h.bin"));
		assertTrue(new File(work, "all.done").exists());
		assertTrue(c.classpath().contains(new File(work, "lib.jar").getCanonicalPath()));
		// missing.jar has no file to fetch, so it stays off the classpath and its failure is
		// reported under ERROR.
		assertTrue(!c.classpath().contains("missing.jar"));
		assertTrue(c.buf.take("ERROR").contains("missing.jar"));
	}

	@Test
	public void save() throws Exception {
		Context c = configure();
		assertEquals("", c.save("a.txt", "new\n"));
		assertEquals("new\n", read("a.out"));
		c.buf.take("STDOUT");
		assertTrue(c.save("b.err", "x").contains("missing"));
		assertTrue(c.buf.take("STDOUT").contains("Compilation failed."));
	}

	@Test
	public void run() throws Exception {
		Context c = configure("output=run.log");
		c.buf.take("STDOUT");
		assertEquals(0, c.run(new String[] { "cat" }));
		c.out.write("a <b>\n".getBytes());
		c.out.close();
		String s = console(c);
		// connectStream escapes the output, so the console shows the typed text with its angle
		// brackets escaped.
		assertTrue(s, s.contains("a &lt;b&gt;\n"));
		assertTrue(s, s.contains("run.log"));
		assertEquals("a <b>\n", read("run.log"));
		c.run(new String[] { "cat", "%s/a.txt" });
		assertTrue(console(c).contains("text\n"));
		// At 6001 bytes of UTF-8, the content is longer than one read buffer, so this checks that
		// characters split between reads come through whole.
		write(new File(work, "u.txt"), "a" + "\u00e9".repeat(3000));
		c.run(new String[] { "cat", "u.txt" });
		assertTrue(console(c).contains("a" + "\u00e9".repeat(3000)));
		// A program that cannot start makes run return 1 and adds an ERROR message containing
		// "Run:".
		assertEquals(1, c.run(new String[] { "no-such-program" }));
		assertTrue(c.buf.take("ERROR").contains("Run:"));
	}

	@Test
	public void exec() throws Exception {
		Context c = configure();
		Process p = c.exec(new String[] { "pwd" });
		assertEquals(work.getCanonicalPath() + "\n", new String(p.getInputStream().readAllBytes()));
	}
}
