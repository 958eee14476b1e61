package com.lanreto.birdiesync.synchronizer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The device's log as the logcat command prints it; where the command cannot run, the reason.
 */
public abstract class LogcatReader {
	static String readLogcat() {
		try {
			Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) > 0;)
					output.write(buffer, 0, read);
			}
			process.waitFor();
			return output.toString("UTF-8");
		} catch (Exception e) {
			return "Cannot read logcat: " + e;
		}
	}
}
