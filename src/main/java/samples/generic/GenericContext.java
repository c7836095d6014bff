package samples.generic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import util.ContextBuffer;
import util.TrivialContext;

public class GenericContext extends TrivialContext {
	private static final String PROMPT = "<span style='color:orange;'>WappenLiteGeneric&gt; </span>";
	private String compileCommand;
	private HashMap<String, String> compileCommands;

	// Splits a path into the file's directory, base name and extension.
	private String[] splitPath(String path) {
		String dir = "";
		String ext = "";
		int idx = path.lastIndexOf('/');
		if (idx >= 1) {
			dir = path.substring(0, idx);
			path = path.substring(idx + 1);
		}
		else {
			idx = path.lastIndexOf('\\');
			if (idx >= 1) {
				dir = path.substring(0, idx);
				path = path.substring(idx + 1);
			}
		}
		idx = path.lastIndexOf('.');
		if (idx >= 0) {
			ext = path.substring(idx + 1);
			path = path.substring(0, idx);
		}
		if (dir.isEmpty())
			dir = baseDir.toString();
		else
			dir = baseDir + File.separator + dir;
		return new String[] { dir, path, ext };
	}

	// Formats a command with the file's directory, base name and extension as arguments.
	private String commandFormat(String format, String path) {
		return String.format(format, (Object[]) splitPath(path));
	}

	// Formats a command into separate arguments; the directory, base name and extension
	// are put into the arguments after the command has been split at whitespace.
	private String[] commandArgs(String format, String path) {
		String[] parts = splitPath(path);
		String[] marks = new String[parts.length];
		for (int j = 0; j < marks.length; ++j)
			marks[j] = "\u0000" + j + "\u0000";
		StringTokenizer st = new StringTokenizer(String.format(format, (Object[]) marks));
		List<String> args = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String arg = st.nextToken();
			for (int j = 0; j < marks.length; ++j)
				arg = arg.replace(marks[j], parts[j]);
			if (!arg.isEmpty())
				args.add(arg);
		}
		return args.toArray(new String[args.size()]);
	}

	private String[] findArgsFromExt(String path) {
		String[] ret = null;
		if (compileCommands != null) {
			int dot = path.lastIndexOf('.');
			if (dot >= 0) {
				String commandFor = compileCommands.get(path.substring(dot + 1));
				if (commandFor != null)
					ret = commandArgs(commandFor, path);
			}
		}
		return ret;
	}

	@Override
	protected void loadContents() throws IOException {
		String[] args;
		for (String s : hiddens)
			downloadBinaryFileWithPath(s);
		for (String s : jars) {
			File f = downloadBinaryFileWithPath(s);
			if (f != null) {
				classpath += f.getCanonicalPath();
				classpath += File.pathSeparator;
			}
		}
		for (String s : sources) {
			downloadTextFileWithPath(s);
			if ((args = findArgsFromExt(s)) != null)
				execCommand(args);
		}
		if (compileCommand != null) {
			args = commandArgs(compileCommand, "");
			execCommand(args);
		}
	}

	@Override
	public void configure(HashMap<String, String> map) throws IOException {
		initialize(map);
		if (compileCommand == null)
			compileCommand = map.get("compileCommand");
		for (String key : map.keySet()) {
			String prefix = "compileCommand.";
			if (key.startsWith(prefix)) {
				String ext = key.substring(prefix.length());
				if (compileCommands == null)
					compileCommands = new HashMap<String, String>();
				compileCommands.put(ext, map.get(key));
			}
		}
		if (buf == null)
			buf = new ContextBuffer();
		classpath = baseDir.getCanonicalPath();
		classpath += File.pathSeparator;
		loadContents();
	}
	private String findCommandFromExt(String path) {
		String ret = null;
		if (compileCommands != null) {
			int dot = path.lastIndexOf('.');
			if (dot >= 0) {
				String commandFor = compileCommands.get(path.substring(dot + 1));
				if (commandFor != null)
					ret = commandFormat(commandFor, path);
			}
		}
		return ret;
	}

	private String execCommand(String command) throws IOException {
		StringTokenizer st = new StringTokenizer(command);
		String[] args = new String[st.countTokens()];
		for (int i = 0; i < args.length; ++i)
			args[i] = st.nextToken();
		return execCommand(args);
	}

	private String execCommand(String[] args) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; ++i) {
			if (i > 0)
				sb.append(' ');
			sb.append(args[i]);
		}
		addMessage("STDOUT", "<span style='color:blue;'>" + sb.toString() + "</span>\n");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		Process p;
		try {
			p = Runtime.getRuntime().exec(args, null, baseDir);
		}
		catch (Exception e) {
			addMessage("STDOUT", String.format("\t<span style='color:red;'>Compilation failed. (%s)</span>\n", e.getMessage()));
			return e.getMessage();
		}
		Thread t1 = connectStream("ERROR", p.getErrorStream(), bo);
		Thread t2 = connectStream("STDOUT", p.getInputStream());
		try {
			p.waitFor();
			t1.join();
			t2.join();
		}
		catch (InterruptedException e) {
		}
		int ret = p.exitValue();
		if (ret == 0)
			addMessage("STDOUT", "\t<span style='color:blue;'>Compilation succeeded.</span>\n");
		else
			addMessage("STDOUT", "\t<span style='color:red;'>Compilation failed.</span>\n");
		addMessage("STDOUT", PROMPT);
		if (ret == 0)
			return "";
		else
			return bo.toString("UTF-8");
	}

	@Override
	public String save(String path, String contents) throws IOException {
		saveContents(path, contents);
		String[] args = null;
		String ret = "";
		if ((args = findArgsFromExt(path)) != null)
			ret += execCommand(args);
		if (compileCommand != null) {
			args = commandArgs(compileCommand, path);
			ret += execCommand(args);
		}
		return ret;
	}

	@Override
	public int run(final String[] args) throws IOException {
		if (isRunning())
			return 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; ++i) {
			args[i] = String.format(args[i], baseDir.getAbsolutePath());
			sb.append(args[i]);
			sb.append(' ');
		}
		addMessage("STDOUT", "<span style='color:blue;'>" + sb.toString() + "</span>\n");
		try {
			process = Runtime.getRuntime().exec(args, null, baseDir);
		}
		catch (Exception e) {
			addMessage("ERROR", "<span style='color:red;'>Run: " + e.toString() + "</span>\n");
			addMessage("STDOUT", PROMPT);
			return 1;
		}
		setRunning(true);
		final File outfile;
		final Thread t1;
		if (output == null) {
			outfile = null;
			t1 = connectStream("STDOUT", process.getInputStream());
		}
		else {
			outfile = new File(baseDir, output);
			t1 = connectStream("STDOUT", process.getInputStream(), new FileOutputStream(outfile));
		}
		final Thread t2 = connectStream("ERROR", process.getErrorStream());
		out = process.getOutputStream();
		new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						process.waitFor();
						t1.join();
						t2.join();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
					if (output != null) {
						String path;
						try {
							path = outfile.getCanonicalPath();
						}
						catch (IOException e) {
							path = null;
						}
						String message = String.format("<span style='color:grey;'>[output redirected to: <a href='#' onclick='view(\"%s\"); return false;'>%s</a>]</span>\n", output, path);
						addMessage("STDOUT", message);
					}
					setRunning(false);
					process = null;
					addMessage("STDOUT", PROMPT);
					return;
				}
			}
		}.start();
		return 0;
	}

	@Override
	public Process exec(String[] args) throws IOException {
		return Runtime.getRuntime().exec(args, null, baseDir);
	}
}
