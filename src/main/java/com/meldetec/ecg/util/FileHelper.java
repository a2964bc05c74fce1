/*
 * Turns an SQL script stream into an array of trimmed statements, one per ';' outside quotes, with
 * comments and empty statements dropped.
 */
package com.meldetec.ecg.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

	/**
	 * Splits a UTF-8 SQL script into single statements for execSQL. Statements end at ';'
	 * outside quoted literals; "--" comments run to the end of the line. The stream is closed.
	 */
	public static String[] parseSqlFile(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		String sql = bytes.toString("UTF-8");

		List<String> statements = new ArrayList<String>();
		StringBuilder statement = new StringBuilder();
		boolean inQuote = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			// Jumps i to the newline, which the loop's i++ then steps over. The appended newline
			// keeps the words before and after the comment apart.
			if (!inQuote && c == '-' && sql.startsWith("--", i)) {
				int endOfLine = sql.indexOf('\n', i);
				i = (endOfLine == -1) ? sql.length() : endOfLine;
				statement.append('\n');
			} else if (!inQuote && c == ';') {
				addStatement(statements, statement);
			} else {
				// A doubled quote toggles twice, so 'it''s' stays one literal and its inner ';'
				// would not split the statement.
				if (c == '\'') {
					inQuote = !inQuote;
				}
				statement.append(c);
			}
		}
		// Flushes the text after the last ';', so a script without a trailing semicolon still
		// yields its final statement.
		addStatement(statements, statement);
		return statements.toArray(new String[statements.size()]);
	}

	private static void addStatement(List<String> statements, StringBuilder statement) {
		String trimmed = statement.toString().trim();
		if (!trimmed.isEmpty()) {
			statements.add(trimmed);
		}
		statement.setLength(0);
	}
}
