/*
 * Loads a fixed table of 27 pixel buffers from the pics.dat resource into one static array, then
 * notifies the game through spritesLoaded. The constructor allocates that array, so it must run
 * before loadSprites fills it. The first 23 entries come from the file in order, and the last four
 * are copies of earlier sprites with replaceSentinels applied. getSprite hands out entries by the
 * SPRITE_ index constants.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpriteLoader {

	public final static int	SPRITE_0				= 0;
	public final static int	SPRITE_1				= 1;
	public final static int	SPRITE_2				= 2;
	public final static int	SPRITE_3				= 3;
	public final static int	SPRITE_4				= 4;
	public final static int	SPRITE_5				= 5;
	public final static int	SPRITE_6				= 6;
	public final static int	SPRITE_7				= 7;
	public final static int	SPRITE_8				= 8;
	public final static int	SPRITE_9				= 9;
	public final static int	SPRITE_10				= 10;
	public final static int	SPRITE_11				= 11;
	public final static int	SPRITE_12				= 12;
	public final static int	SPRITE_13				= 13;
	public final static int	SPRITE_14				= 14;
	public final static int	SPRITE_15				= 15;
	public final static int	SPRITE_16				= 16;
	public final static int	SPRITE_17				= 17;
	public final static int	SPRITE_18				= 18;
	public final static int	SPRITE_19				= 19;
	public final static int	SPRITE_20				= 20;
	public final static int	SPRITE_21				= 21;
	public final static int	SPRITE_22				= 22;
	public final static int	SPRITE_23				= 23;
	public final static int	SPRITE_24				= 24;
	public final static int	SPRITE_25				= 25;
	public final static int	SPRITE_26				= 26;

	public SpriteLoader(GameController game) throws IOException {
		super();
		sprites = new PixelBuffer[SPRITE_COUNT];
		loadSprites(game);
	}

	public static final void loadSprites(GameController game) throws IOException {
		InputStream is = WarSquad.instance.getClass().getResourceAsStream(PICS_FILE);
		DataInputStream	dis = new DataInputStream(is);
		// Only SPRITE_COUNT - DERIVED_SPRITES = 23 records are read, filling indices 0 to 22. Each
		// record is two unsigned 16-bit sizes followed by width*height 16-bit pixels, so a 4x3
		// sprite takes 4 + 24 = 28 bytes.
		for (int cnt = 0; cnt < SPRITE_COUNT - DERIVED_SPRITES; ++cnt) {
			// load the sprite....
			int width = dis.readUnsignedShort();
			int height = dis.readUnsignedShort();
			sprites[cnt] = new PixelBuffer(width, height);
			for (int pixcnt = 0; pixcnt < width * height; ++pixcnt) {
				// The cast keeps all 16 bits, so values above 32767 become negative: 0xF800 is
				// stored as -2048.
				sprites[cnt].pixels[pixcnt] = (short)dis.readUnsignedShort();
			}

		}
		dis.close();
		// The derived sprites are built from sources the loop has already filled, so this step
		// must follow the read loop.
		sprites[SPRITE_23] = sprites[SPRITE_7].copy();
		sprites[SPRITE_23].replaceSentinels();
		sprites[SPRITE_24] = sprites[SPRITE_6].copy();
		sprites[SPRITE_24].replaceSentinels();
		sprites[SPRITE_25] = sprites[SPRITE_8].copy();
		sprites[SPRITE_25].replaceSentinels();
		sprites[SPRITE_26] = sprites[SPRITE_9].copy();
		sprites[SPRITE_26].replaceSentinels();
		// Runs only once all 27 entries are set.
		game.spritesLoaded();

	}	

    public static PixelBuffer getSprite(int sprite) { 	return sprites[sprite]; } 

    /**
     * Static, so a second SpriteLoader replaces the array that every caller reads.
     */
    private static PixelBuffer[] sprites;

	public final static String PICS_FILE = "pics.dat";
	private static final int DERIVED_SPRITES = 4;
	private static final int	SPRITE_COUNT			= 27;

}
