/**
 * Holds width times height 16-bit pixel values. copy returns a buffer with its own array of the
 * same contents, and replaceSentinels swaps two fixed values in place.
 */
public class PixelBuffer {
	public int width;
	public int height;
	public short pixels[] = null;

	public PixelBuffer(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new short[this.width * this.height];
	}

	public PixelBuffer copy() {
		PixelBuffer r = new PixelBuffer(width, height);
		r.pixels = new short[width * height];
		System.arraycopy(pixels, 0, r.pixels, 0, pixels.length);
		return r;
	}

	/**
	 * Replaces two fixed color values in the pixel data.
	 */
	public void replaceSentinels() {
		for (int i = 0; i < width * height; i++) {
			if (pixels[i] == -1)
				pixels[i] = -1912;
			// This check runs after the first one, but -1912 never equals -1367, so a pixel is
			// changed at most once.
			if (pixels[i] == -1367)
				pixels[i] =  -2732;
		}
	}
}
