/*
 * Script statement that starts an external command on a background thread and logs its output when
 * it fails. parse reads the command path, the parameters and the expected exit code. execute
 * substitutes script variables into the parameters and hands everything to a RunProg runnable.
 * RunProg reads stderr on a helper thread and stdout on its own thread, then waits for the process
 * to exit. On a different exit code, or on an exception, it logs the collected output. The script
 * thread does not wait for the program.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunExternalProgramStatement implements ScriptStatement {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.script.statement.RunProg");

	public static final String TAGNAME = "runexternalprogram";
	private String path;
	private String params;
	/**
	 * Expected exit code; it stays 0 when exitvalueok is absent or not a number.
	 */
	private int exitcode;

	public RunExternalProgramStatement(Tag tag) {
		parse(tag);
	}

	public void parse(Tag tag) {
		path = tag.getParameter("path");
		params = tag.getParameter("params");
		final String exitvalueok = tag.getParameter("exitvalueok");
		try {
			if (exitvalueok != null) {
				exitcode = Integer.parseInt(exitvalueok);
			}
		} catch (NumberFormatException e) {
			logger.error("The value of parameter exitvalueok is not a number: {}", exitvalueok);
		}
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		// The resolved string replaces params, so a later toXML writes the resolved form, and a
		// later execute resolves it again.
		params = scriptPlayer.resolveScriptBaseVariables(params);

		// The current values are passed into RunProg, so later changes to these fields do not
		// reach a program that is already running.
		final Thread temp = new Thread(new RunProg(path, params, exitcode), "externalProgram");
		temp.start();
	}

	private static final class RunProg implements Runnable {

		private final String program;
		private final String params;
		private final int exitcodeok;
		private final StringBuffer stdoutText = new StringBuffer();
		private final StringBuffer stderrText = new StringBuffer();

		public RunProg(final String program, final String params, final int exitcodeok) {
			this.program = program;
			this.params = params;
			this.exitcodeok = exitcodeok;
		}

		@Override
		public void run() {
			// A missing path ends the thread without starting anything.
			if (program == null) {
				return;
			}
			String programPath = program;
			if (params != null) {
				// Command and parameters are joined with one space. Runtime.exec(String, String[])
				// splits this string at whitespace into arguments, and the null environment
				// inherits the current one.
				programPath = program + " " + params;
			}

			Process process = null;
			try {
				process = Runtime.getRuntime().exec(programPath, null);
				final InputStream errorStream = process.getErrorStream();
				final Thread errorReader = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							drain(errorStream, stderrText);
						} catch (final IOException e) {
							logger.error("Unknown error occured while reading message from external program " + program, e);
						}
					}
				}, "externalProgramStderr");
				// stderr is read on a second thread while this thread reads stdout, so neither
				// pipe can fill up and block the process. The join makes stderrText complete
				// before the exit check.
				errorReader.start();
				drain(process.getInputStream(), stdoutText);
				errorReader.join();
				final int exitcode = process.waitFor();
				// For example, with exitcodeok 0 and an exit code of 1, the collected output is
				// logged.
				if (exitcode != exitcodeok) {
					err(process);
				}
			} catch (Exception e) {
				logger.error("Could not start the program " + program, e);
				if(process != null) {
					err(process);
				}
			}
		}

		/**
		 * Reads one byte at a time and appends it as a char, so each byte becomes one char with no
		 * charset decoding.
		 */
		private static void drain(final InputStream in, final StringBuffer str) throws IOException {
			final BufferedInputStream stream = new BufferedInputStream(in);
			int character;
			while ((character = stream.read()) != -1) {
				str.append((char) character);
			}
		}

		/**
		 * Combines the text already captured with anything still unread on each stream, stdout
		 * first and then stderr, into one log message.
		 */
		private void err(final Process process) {
			try {
				final StringBuffer str = new StringBuffer(stdoutText);
				final BufferedInputStream stdout = new BufferedInputStream(process.getInputStream());
				
				int character = 0;
				while (true) {
					character = stdout.read();
					if (character == -1) {
						break;
					} else {
						str.append((char)character);
					}
				}
				
				final BufferedInputStream stderr = new BufferedInputStream(process.getErrorStream());
				str.append(stderrText);
				character = 0;
				while (true) {
					character = stderr.read();
					if (character == -1) {
						break;
					} else {
						str.append((char)character);
					}
				}

				logger.error("An error occured while executing the external program {} {}", program, str.toString());
			} catch (final IOException e) {
				logger.error("Unknown error occured while reading message from external program " + program, e);
			}
	
		}
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		tag.setParameter("path", path);
		tag.setParameter("params", params);
		// 0 is the default, so it is written only when it differs, and parse restores 0 when the
		// parameter is absent.
		if (exitcode != 0) {
			tag.setParameter("exitvalueok", "" + exitcode);
		}
		return tag;
	}
}
