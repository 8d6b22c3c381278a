/*
 * Layout and input constants shared by Actor and the other classes that implement this interface.
 * They cover a small system font, sizes derived from its height, key masks, dialog boxes centred
 * on y 110, and button position tables. Interface fields initialize in textual order, so each
 * value derived from fontHeight must be declared after smallFont and fontHeight.
 */
import javax.microedition.lcdui.Font;

interface GameConstants
{

    public static final Font smallFont = initSmallFont();

    /**
     * Every height, top and spacing below scales with this value.
     */
    public static final int fontHeight = smallFont.getHeight();

    public static final int baselineY = initBaselineY();

    //--------------------------------------------------------------------------
    // key bits: UP or 2, DOWN or 8, LEFT or 4, RIGHT or 6, FIRE or 5, right soft key
    //--------------------------------------------------------------------------
    public static final int KEY_UP = 258;

    public static final int KEY_DOWN = 16388;

    public static final int KEY_LEFT = 1032;

    public static final int KEY_RIGHT = 4112;

    public static final int KEY_SELECT = 2080;

    /**
     * A single bit, bit 19, with value 524288.
     */
    public static final int KEY_BACK = 1 << 19;

    public static final int[] spriteFrames = {
        0x07, 0x00, 0x00, 0x05, 0x04, 0x03, 0x02, 0x04, 0x03, 0x01, 0x03, 0x02, 0x03, 
        0x04, 0x01, 0x00, 0x06, 0x03, 0x03, 0x02, 0x03, 0x03, 0x00, 0x00, 0x02, 0x02, 
        0x04, 0x04, 0x01, 0x03, 0x06, 0x05, 0x02, 0x05, 0x03, 0x03, 0x01, 0x03, 0x03, 
        0x03, 0x01, 0x06, 0x07, 0x06, 0x07, 0x06, 0x00, 0x01, 0x03, 0x03, 0x03, 0x03, 
        0x02, 0x01, 0x01, 0x03, 0x01, 0x02
    };

    //--------------------------------------------------------------------------
    // dialog heights and their vertically centered top positions
    //--------------------------------------------------------------------------
    public static final int panelHeight = fontHeight * 2 + 10;

    /**
     * Halving by shift rounds down. With a 12-pixel font: height 12 * 2 + 10 = 34, top 110 - 17 =
     * 93, so the box spans 93 to 127, centred on 110.
     */
    public static final int panelTop = 110 - (panelHeight >> 1);

    public static final int menuHeight = fontHeight * 2 + 10;

    public static final int menuTop = 110 - (menuHeight >> 1);

    public static final int dialogHeight = fontHeight * 2 + 10;

    public static final int dialogTop = 110 - (dialogHeight >> 1);

    public static final int hudHeight = fontHeight * 2 + 10;

    public static final int hudTop = 110 - (hudHeight >> 1);

    public static final int helpHeight = fontHeight * 2 + 10;

    public static final int helpTop = 110 - (helpHeight >> 1);

    public static final short[] buttonXs = {
        140, 147, 147
    };

    public static final short[] buttonCenters = {
        75, 108, 141
    };

    public static final short[] buttonWidths = {
        27, 34, 27
    };

    public static final short[] buttonCentersY = {
        75, 108, 141
    };

    public static final int lineSpacing = initLineSpacing();

    /**
     * One font height above y 220; baselineY sits 5 pixels higher still.
     */
    public static final int statusY = 220 - fontHeight;

    /**
     * Initialize small font: system face, plain style, small size
     *
     * @return the font
     */
    static Font initSmallFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Initialize the baseline Y position near the bottom of the screen
     *
     * @return baseline Y
     */
    static int initBaselineY() {
        // Reads fontHeight, which is already set because it is declared before baselineY.
        return 220 - fontHeight - 5;
    }

    static int initLineSpacing() {
        return 3 * fontHeight;
    }
}
