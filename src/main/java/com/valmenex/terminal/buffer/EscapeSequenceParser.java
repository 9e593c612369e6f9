/*
 * Collects the text of an escape sequence one char at a time until ESC or BEL ends it. It then
 * splits the text on ';' and applies it to a TerminalDisplay according to the first field: title,
 * window title, icon name, zoom, reset size, or colour updates through resizeDisplay. Any
 * exception while applying is logged, and the buffer is reset either way so the next sequence
 * starts empty.
 */
package com.valmenex.terminal.buffer;

import android.graphics.Color;

import com.valmenex.terminal.screen.TerminalDisplay;
import com.valmenex.terminal.logging.ExceptionReporter;

public final class EscapeSequenceParser {

	private StringBuilder buffer = new StringBuilder();

	/**
	 * Drops an rgb: prefix and every slash, then parses the rest as #hex: rgb:ff/00/80 becomes
	 * #ff0080.
	 */
	private static int parseColor(String c) {
		if (c.startsWith("rgb:")) {
			c = c.substring("rgb:".length());
		}

		return Color.parseColor("#" + c.replaceAll("/", ""));
	}

	/**
	 * Returns 1 after ESC, 0 after BEL and 3 for a buffered char; the terminators themselves are
	 * never buffered.
	 */
	public int feed(char character, TerminalDisplay display) {
		switch (character) {
			case 0x1b:
				flush(display);

				return 1;
			case 0x07:
				flush(display);

				return 0;
			default:
				buffer.append(character);

				return 3;
		}
	}

	private void flush(TerminalDisplay display) {
		try {
			handleSequence(buffer.toString(), display);
		} catch (Exception e) {
			ExceptionReporter.getDefaultInstance().getCallback().logException(e);
		} finally {
			buffer = new StringBuilder();
		}
	}

	private void handleSequence(String string, TerminalDisplay display) {
		// An empty buffer splits into one empty field, matches no case and does nothing; a missing
		// field or bad number throws, and flush catches it.
		final String[] splitted = string.split(";");

		int action = -1;
		switch (splitted[0]) {
			case "R":
				action = 10;
				break;
			case "0":
				action = 0;
				break;
			case "1":
				action = 1;
				break;
			case "2":
				action = 2;
				break;
			case "3":
				action = 3;
				break;
			case "4":
				action = 4;
				break;
			case "5":
				action = 5;
				break;
			case "6":
				action = 6;
				break;
			case "10":
				action = 7;
				break;
			case "11":
				action = 8;
				break;
			case "12":
				action = 9;
				break;
		}

		switch (action) {
			case 10:
				display.resetSize();
				break;
			case 0:
				// The whole buffered text is passed on, including the leading number and
				// separator.
				display.setTitle(string);
				break;
			case 1:
				display.setWindowTitle(string);
				break;
			case 2:
				display.setIconName(string);
				break;
			case 3:
				// setting a property value is not handled
				break;
			case 4:
				display.resizeDisplay(Integer.parseInt(splitted[1]), parseColor(splitted[2]));
				break;
			case 5:
				display.resizeDisplay(Integer.parseInt(splitted[1]), parseColor(splitted[2]));
				break;
			case 6:
				display.setZoom(Integer.parseInt(splitted[1]));
				break;
			case 7:
				// Fields 10, 11 and 12 pass -2, -1 and -3 with the parsed colour.
				display.resizeDisplay(-2, parseColor(splitted[1]));
				break;
			case 8:
				display.resizeDisplay(-1, parseColor(splitted[1]));
				break;
			case 9:
				display.resizeDisplay(-3, parseColor(splitted[1]));
				break;
		}
	}
}
