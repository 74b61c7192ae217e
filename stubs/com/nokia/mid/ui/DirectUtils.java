// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
// a DirectGraphics that draws ARGB 4444 pixels on a MIDP Graphics. The pixels go through an
// RGB image, since MicroEmulator's Graphics.drawRGB ignores alpha, clip and translation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						for (int shift = 0; shift < 16; shift += 4) {
							rgb[row * width + col] |= ((p >> shift) & 0xf) * 0x11 << (shift * 2);
						}
					}
				}
				// Without transparency the image is opaque: every pixel's alpha becomes 0xff.
				g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
