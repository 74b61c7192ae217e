// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves:
// only the call the game makes.
package com.nokia.mid.ui;

public interface DirectGraphics {
	/** format 4444 (0x115c) is 16-bit ARGB, 4 bits a channel; manipulation is 0. */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
