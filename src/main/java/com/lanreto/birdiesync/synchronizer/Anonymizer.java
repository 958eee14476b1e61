package com.lanreto.birdiesync.synchronizer;

/**
 * Masks a name for the log: its first and last letters stay, the others become '*'.
 */
public class Anonymizer {
	String anonymize(String text) {
		if (text.length() <= 2)
			return text;
		StringBuilder masked = new StringBuilder(text.length());
		masked.append(text.charAt(0));
		for (int i = 1; i < text.length() - 1; i++)
			masked.append('*');
		masked.append(text.charAt(text.length() - 1));
		return masked.toString();
	}
}
