package com.drabero.com;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FilesUtils {

	/**
	 * Reads the stream to its end and closes it. With keepLines each line keeps a line break
	 * after it; without, the lines are joined with no separator, as Utils.readStream does.
	 */
	public static String readStream(InputStream stream, boolean keepLines) throws IOException {
		if (!keepLines)
			return Utils.readStream(stream);
		StringBuilder result = new StringBuilder();
		String line;
		try (BufferedReader rd = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			while ((line = rd.readLine()) != null)
				result.append(line).append('\n');
		}
		return result.toString();
	}

	/**
	 * A folder of the given name under the application folder, made when missing.
	 */
	public static File getAppFolder(String name) {
		File dir = new File(Utils.getAppFolder(), name);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	public static void saveToFile(String text, File file) throws IOException {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write(text);
		}
	}
}
