/*
 * Reads a binary table of localized strings and keeps one locale's strings in a single shared
 * instance. The stream holds a locale count, a per-locale string count, the locale names, then
 * each locale's strings in order. load picks a locale from the microedition.locale system
 * property, reads past the blocks of earlier locales, and stores only the chosen block. getString
 * and getCount read that stored array, so they give null and 0 until a load has run. The class
 * also holds shared timing, colour and size constants and the index constants passed to getString.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * String table loaded from binary resource.
 * Format: [int localeCount][int elemCount][String[] locales]
 *         [elemCount x String] per locale (offset-indexed)
 */
public class StringTable {
    
    // --- Global Constants ---
    public static final boolean DEBUG = false;
    
    // Timing constants (milliseconds)
    public static final int SECOND_MS      = 1000;
    /**
     * With SECOND_MS at 1000, LONG_DELAY is 3000 ms and SHORT_DELAY is 1000 ms.
     */
    public static final int LONG_DELAY     = SECOND_MS * 3;
    public static final int SHORT_DELAY    = SECOND_MS;
    
    // Colour constants (RGB format: 0x00RRGGBB)
    public static final int COLOR_RED      = 0x00FF0000;
    public static final int COLOR_WHITE    = 0x00FFFFFF;
    
    // Game constants
    public static final int SPEED_NORMAL   = 100;
    public static final int OFFSET_NEG     = -100;
    public static final int OFFSET_SMALL_NEG = -5;
    
    public static final int HALF_SECOND    = 500;
    public static final int DURATION_SHORT = 400;
    public static final int SIZE_SMALL     = 100;
    public static final int SIZE_LARGE     = 300;
    public static final int SIZE_MEDIUM    = 100;
    
    // --- Singleton ---
    private String[] strings;
    private static StringTable instance;
    private static final String DEFAULT_LOCALE = "en";

    /**
     * The instance is created on the first call and reused afterwards; it holds no strings until
     * load or loadResource has run.
     */
    public static StringTable getInstance() {
        if (instance == null) {
            instance = new StringTable();
        }
        return instance;
    }

    /**
     * Load strings from classpath resource.
     */
    public boolean loadResource(String path) {
        // getResourceAsStream resolves a path without a leading slash relative to this class's
        // package.
        InputStream is = this.getClass().getResourceAsStream(path);
        // Passing true makes load close the stream after every string has been read.
        return load(new DataInputStream(is), true);
    }

    /**
     * Load strings from DataInputStream.
     */
    public boolean load(DataInputStream stream, boolean closeAfter) {
        try {
            // readInt reads four bytes, high byte first, so the resource must store both counts in
            // that order.
            int locCount = stream.readInt();
            int elemCount = stream.readInt();

            String[] locales = new String[locCount];
            for (int i = 0; i < locCount; i++) {
                // readUTF reads a two-byte length followed by that many bytes of modified UTF-8,
                // the same encoding used for every string below.
                locales[i] = stream.readUTF();
            }

            // This property may be null when the device does not set it; findLocaleIndex then
            // skips its prefix pass.
            String systemLocale = System.getProperty("microedition.locale");
            int locIdx = findLocaleIndex(systemLocale, locales);
            // The stream can only be read forward, so the earlier blocks must be consumed first.
            // For example, with locales {"de","en","fr"}, 48 strings each and system locale
            // "en-GB", the index is 1, so 48 strings are skipped and the next 48 are kept.
            skipStrings(stream, locIdx, elemCount);

            strings = new String[elemCount];
            for (int i = 0; i < elemCount; i++) {
                strings[i] = stream.readUTF();
            }

            if (closeAfter) {
                stream.close();
            }
            return true;
        } catch (IOException e) {
            // A stream that ends before the counts are met throws EOFException, which is an
            // IOException, so it also gives false.
            return false;
        }
    }

    public int getCount() {
       // Gives 0 until load has assigned the array.
       return (strings == null) ? 0 : strings.length;
    }

    /**
     * Skip the strings of all locales before the selected one.
     */
    private static void skipStrings(DataInputStream stream, int locIdx, int elemCount) throws IOException {
        // Each earlier locale block holds exactly elemCount strings, so locIdx times elemCount
        // strings are read and dropped.
        for (int i = 0; i < locIdx; i++) {
            for (int j = 0; j < elemCount; j++) {
                stream.readUTF();
            }
        }
    }

    /**
     * Find locale index (prefix match > full match > fallback > 0).
     */
    private static int findLocaleIndex(String systemLocale, String[] locales) {
        // Prefix match (e.g., "en" matches "en-US")
        for (int i = 0; i < locales.length; i++) {
            // The first listed locale that is a prefix of the system locale wins, so "en" matches
            // a system locale of "en-US".
            if (systemLocale != null && systemLocale.startsWith(locales[i])) return i;
        }
        // Full match with default locale
        for (int i = 0; i < locales.length; i++) {
            // Without a prefix match, an entry exactly equal to "en" is chosen.
            if (locales[i].equals(DEFAULT_LOCALE)) return i;
        }
        // Fallback prefix
        for (int i = 0; i < locales.length; i++) {
            // Next, any entry beginning with "en", such as "en-GB", is chosen.
            if (locales[i].startsWith(DEFAULT_LOCALE)) return i;
        }
        // If nothing matches, the first locale block in the file is used.
        return 0;
    }

    /**
     * Get string safely; returns null if index invalid.
     */
    public String getString(int index) {
        try {
            // Gives null for an out-of-range index or, because of the catch below, before any
            // load.
            return strings[index];
        } catch (Exception e) {
          return null;
        }
    }

    
    // --- String Indices ---
    // Values must match array index
    
    public static final int INDEX_0  = 0;
    /**
     * Each constant equals the position of its string within the loaded locale block.
     */
    public static final int INDEX_1  = 1;
    public static final int INDEX_2  = 2;
    public static final int INDEX_3  = 3;
    public static final int INDEX_4  = 4;
    public static final int INDEX_5  = 5;
    public static final int INDEX_6  = 6;
    public static final int INDEX_7  = 7;
    public static final int INDEX_8  = 8;
    
    public static final int INDEX_9  = 9;
    public static final int INDEX_10 = 10;
    public static final int INDEX_11 = 11;
    public static final int INDEX_12 = 12;
    public static final int INDEX_13 = 13;
    public static final int INDEX_14 = 14;
    public static final int INDEX_15 = 15;
    
    public static final int INDEX_16 = 16;
    public static final int INDEX_17 = 17;
    public static final int INDEX_18 = 18;
    public static final int INDEX_19 = 19;
    public static final int INDEX_20 = 20;
    public static final int INDEX_21 = 21;
    public static final int INDEX_22 = 22;
    public static final int INDEX_23 = 23;
    
    public static final int INDEX_24 = 24;
    public static final int INDEX_25 = 25;
    public static final int INDEX_26 = 26;
    public static final int INDEX_27 = 27;
    public static final int INDEX_28 = 28;
    public static final int INDEX_29 = 29;
    public static final int INDEX_30 = 30;
    
    public static final int INDEX_31 = 31;
    public static final int INDEX_32 = 32;
    public static final int INDEX_33 = 33;
    public static final int INDEX_34 = 34;
    public static final int INDEX_35 = 35;
    public static final int INDEX_36 = 36;
    public static final int INDEX_37 = 37;
    public static final int INDEX_38 = 38;
    
    public static final int INDEX_39 = 39;
    
    public static final int INDEX_40 = 40;
    public static final int INDEX_41 = 41;
    public static final int INDEX_42 = 42;
    public static final int INDEX_43 = 43;
    public static final int INDEX_44 = 44;
    public static final int INDEX_45 = 45;
    public static final int INDEX_46 = 46;
    public static final int INDEX_47 = 47;
}
