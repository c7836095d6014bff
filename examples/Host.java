import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import samples.generic.GenericContext;
import util.ContextBuffer;

// Does the hosting page's part from a terminal: the arguments are the context's settings,
// the console is printed as it fills, and each line read is a command or the program's input.
public class Host {
	private static void print(ContextBuffer buf) {
		System.out.print(buf.take("STDOUT"));
		System.out.flush();
		System.err.print(buf.take("ERROR"));
		System.err.flush();
	}

	public static void main(String[] args) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		// Each argument is name=value, split at the first '=', so a value may itself hold '='; an
		// argument without '=' makes substring throw.
		for (String a : args)
			map.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		GenericContext context = new GenericContext();
		// The buffer must be set before configure, which already adds messages while fetching
		// files.
		ContextBuffer buf = context.buf = new ContextBuffer();
		Thread printer = new Thread(() -> {
			while (true) {
				print(buf);
				try {
					Thread.sleep(50);
				}
				catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread, so it never keeps the JVM alive by itself.
		printer.setDaemon(true);
		printer.start();
		context.configure(map);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("save ")) {
				StringBuilder sb = new StringBuilder();
				// Body lines up to a line "." (or end of input) form the file, each ending in
				// '\n'.
				for (String l; (l = in.readLine()) != null && !l.equals(".");)
					sb.append(l).append('\n');
				System.out.print(context.save(line.substring(5), sb.toString()));
			}
			else if (line.startsWith("run "))
				context.run(line.substring(4).split(" "));
			else if (line.startsWith("exec ")) {
				Process p = context.exec(line.substring(5).split(" "));
				p.getInputStream().transferTo(System.out);
				p.waitFor();
			}
			else if (context.isRunning()) {
				try {
					// A line that is no command is the running program's input, sent with its
					// newline.
					context.out.write((line + "\n").getBytes("UTF-8"));
					context.out.flush();
				}
				catch (IOException e) {
					// the program ended meanwhile
				}
			}
		}
		// Closing the program's input lets programs that read to the end finish.
		if (context.isRunning())
			context.out.close();
		while (context.isRunning())
			Thread.sleep(50);
		// the prompt follows the end of the run
		Thread.sleep(200);
		printer.interrupt();
		printer.join();
		// Prints what was added after the printer's last pass.
		print(buf);
	}
}
