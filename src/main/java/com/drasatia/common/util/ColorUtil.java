package com.drasatia.common.util;

import java.awt.Color;

public class ColorUtil {

	private ColorUtil() {
		super();
	}

	/**
	 * Convert AWT color to a CSS hex string (#xxxxxx). 
	 */
	public static String toHexString(Color pColor) {
		// Alpha is dropped, and null gives null. Example: Color(255, 0, 16) gives "#ff0010".
		return pColor == null
				? null
				: String.format("#%02x%02x%02x", pColor.getRed(), pColor.getGreen(), pColor.getBlue());
	}
}
