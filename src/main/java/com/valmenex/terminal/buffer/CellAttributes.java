/*
 * Packs one screen cell into a long and reads its fields back. Bits 0-15 hold the char, 16-23 the
 * foreground, 24-31 the background, and 32-41 the flags: bold, boldPlus, italic, underline, blink,
 * inverse, hidden, protected, wrapped and dirty. Bits 42 and 43 record whether a foreground or
 * background was set. Each with* method clears its own field, writes the new value and returns the
 * new long, so calls can be chained without disturbing other bits.
 */
package com.valmenex.terminal.buffer;

public final class CellAttributes {
	public static char getChar(long cell) {
		return (char) (cell & 0xffff);
	}

	/**
	 * Adds the set bit to the stored byte and subtracts one. After withForeground(-1) the byte and
	 * bit 42 are both zero, so this reads -1. After withForeground(5) the byte is 5 and the bit is
	 * set, so it reads 5 + 1 - 1 = 5.
	 */
	public static int getForeground(long cell) {
		return (int) ((cell >>> 0x10) & 0xff) + (int) ((cell >>> 42) & 1) - 1;
	}

	/**
	 * Uses the same scheme with bit 43; only the low byte of a colour survives, so 300 would be
	 * read back as 44.
	 */
	public static int getBackground(long cell) {
		return (int) ((cell >>> 0x18) & 0xff) + (int) ((cell >>> 43) & 1) - 1;
	}

	public static boolean isBold(long cell) {
		return ((cell >>> 32) & 1) != 0;
	}

	public static boolean isItalic(long cell) {
		return ((cell >>> 34) & 1) != 0;
	}

	public static boolean isUnderline(long cell) {
		return ((cell >>> 35) & 1) != 0;
	}

	public static boolean isBlink(long cell) {
		return ((cell >>> 36) & 1) != 0;
	}

	public static boolean isInverse(long cell) {
		return ((cell >>> 37) & 1) != 0;
	}

	public static boolean isHidden(long cell) {
		return ((cell >>> 38) & 1) != 0;
	}

	public static boolean isProtected(long cell) {
		return ((cell >>> 39) & 1) != 0;
	}

	public static boolean isWrapped(long cell) {
		return ((cell >>> 40) & 1) != 0;
	}

	public static boolean isDirty(long cell) {
		return ((cell >>> 41) & 1) != 0;
	}

	/**
	 * Builds a cell from scratch. Only the low 16 bits of data are kept and each colour is masked
	 * to a byte. Neither the dirty bit nor bits 42-43 are set here.
	 */
	public static long pack(long data, int foreground, int background,
	                        boolean bold, boolean boldPlus, boolean italic, boolean underline, boolean blink, boolean inverse,
	                        boolean isHidden, boolean isProtected, boolean isWrapped) {
		long newData = 0;

		newData |= data & 0xffff;

		newData |= (foreground & 0xffL) << 0x10;
		newData |= (background & 0xffL) << 0x18;

		if (bold) {
			newData |= 1L << 0x20;
		}

		if (boldPlus) {
			newData |= 1L << 0x21;
		}

		if (italic) {
			newData |= 1L << 0x22;
		}

		if (underline) {
			newData |= 1L << 0x23;
		}

		if (blink) {
			newData |= 1L << 0x24;
		}

		if (inverse) {
			newData |= 1L << 0x25;
		}

		if (isHidden) {
			newData |= 1L << 0x26;
		}

		if (isProtected) {
			newData |= 1L << 0x27;
		}

		if (isWrapped) {
			newData |= 1L << 0x28;
		}

		return newData;
	}

	public static long withChar(long data, char c) {
		// ~0xffff is an int that widens to long with sign extension, so only bits 0-15 are
		// cleared.
		data &= ~0xffff;
		data |= c;
		return data;
	}

	public static long withForeground(long data, int foreground) {
		// Clears the foreground byte and bit 42 in one mask.
		data &= ~0x40000ff0000L;

		long i_foreground;
		long use_foreground = 0;

		// -1 leaves both the byte and bit 42 at zero; any other value keeps its low byte and sets
		// the bit.
		if (foreground == -1) {
			i_foreground = 0;
		} else {
			i_foreground = 1;
			use_foreground = foreground & 0xff;
		}
		data |= use_foreground << 0x10;
		data |= i_foreground << 42;
		return data;
	}

	public static long withBackground(long data, int background) {
		// Clears the background byte and bit 43 in one mask.
		data &= ~0x800ff000000L;

		long background_mode;
		long use_background = 0;

		if (background == -1) {
			background_mode = 0;
		} else {
			background_mode = 1;
			use_background = background & 0xff;
		}

		data |= use_background << 0x18;
		data |= (background_mode << 43);
		return data;
	}

	public static long withBold(long data, boolean isBold) {
		data &= ~(1L << 0x20);
		if (isBold) {
			data |= 1l << 0x20;
		}
		return data;
	}

	public static long withItalic(long data, boolean isItalic) {
		data &= ~(1L << 0x22);
		if (isItalic) {
			data |= 1l << 0x22;
		}
		return data;
	}

	public static long withUnderline(long data, boolean isUnderline) {
		data &= ~(1L << 0x23);
		if (isUnderline) {
			data |= 1l << 0x23;
		}
		return data;
	}

	public static long withInverse(long data, boolean isInverse) {
		data &= ~(1L << 0x25);
		if (isInverse) {
			data |= 1l << 0x25;
		}
		return data;
	}

	public static long withHidden(long data, boolean isHidden) {
		data &= ~(1L << 0x26);
		if (isHidden) {
			data |= 1l << 0x26;
		}
		return data;
	}

	public static long withProtected(long data, boolean isProtected) {
		data &= ~(1L << 0x27);
		if (isProtected) {
			data |= 1l << 0x27;
		}
		return data;
	}

	public static long withWrapped(long data, boolean isWrapped) {
		data &= ~(1L << 0x28);
		if (isWrapped) {
			data |= 1l << 0x28;
		}
		return data;
	}

	/**
	 * Bit 41, which pack never sets.
	 */
	public static long withDirty(long data, boolean isDirty) {
		data &= ~(1L << 0x29);
		if (isDirty) {
			data |= 1l << 0x29;
		}
		return data;
	}
}
