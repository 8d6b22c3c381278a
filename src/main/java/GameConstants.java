import javax.microedition.lcdui.Font;

interface GameConstants
{

    public static final Font smallFont = initSmallFont();

    public static final int fontHeight = GameConstants.smallFont.getHeight();

    public static final int baselineY = initBaselineY();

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

    public static final int statusY = 220 - fontHeight;

    /**
     * Initialize small font: system face, plain style, small size
     *
     * @return the font
     */
    static Font initSmallFont() {
        final long[] glyphOffsets = {
            0L, 688L, 1204L, 1541L, 1998L, 2347L, 3039L, 5393L, 6926L, 7163L, 8281L, 8300L, 8561L, 8888L,
            9157L, 9330L, 9503L, 9672L, 9845L, 9899L, 10072L, 10484L, 10538L, 10731L, 10940L, 11043L, 11451L,
            11612L, 11785L, 12046L, 12219L, 12428L, 12669L, 13158L, 13212L, 13473L, 13734L, 13763L, 13972L, 14012L,
            14257L, 14296L, 14474L, 14733L, 15265L, 15712L, 16395L, 16905L, 16954L, 17289L, 17847L, 17901L, 18283L,
            19153L, 19255L, 19791L, 19835L, 19879L, 20705L, 21080L, 21455L, 21914L, 22373L, 22422L, 23055L, 23094L,
            23183L, 23693L, 23745L, 24324L, 24502L, 24543L, 24851L, 25276L, 25319L, 25338L, 25357L, 25376L, 25395L,
            25419L, 25532L, 25551L, 25618L, 25672L, 26201L, 26606L, 26703L, 26736L, 26839L, 26858L, 27908L, 28149L,
            28203L, 28253L, 28303L, 28353L, 28403L, 28453L, 28503L, 28537L, 28571L
        };

        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Initialize the baseline Y position near the bottom of the screen
     *
     * @return baseline Y
     */
    static int initBaselineY() {
        smallFont.stringWidth("\u5bbd");

        return 220 - fontHeight - 5;
    }

    static int initLineSpacing() {
        final int[] xs = {
            0x82, 0x69, 0x9b, 0x82, 0x82
        };

        final int[] ys = {
            0xaa, 0xaa, 0xaa, 0x91, 0xc3
        };

        return 3 * fontHeight;
    }
}
