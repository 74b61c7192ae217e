// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
// a DirectGraphics that draws ARGB 4444 pixels on a MIDP Graphics through drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col] & 0xffff;
						int argb = 0;
						for (int shift = 0; shift < 16; shift += 4) {
							argb |= ((p >> shift) & 0xf) * 0x11 << (shift * 2);
						}
						rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
					}
				}
				g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
			}
		};
	}
}
