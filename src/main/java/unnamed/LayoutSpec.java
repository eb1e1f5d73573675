/*
 * Holds one parsed layout entry: offsets, vertical and horizontal alignment, text, three text and
 * image slots, a link URL and an ItemRecord style. Static methods convert alignment and type words
 * to and from their codes.
 */
package unnamed;

public final class LayoutSpec {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMG_LINK = 2;
    public static final int VALIGN_NONE = 0;
    public static final int VALIGN_TOP = 1;
    public static final int VALIGN_TOP_LIST = 2;
    public static final int VALIGN_MIDDLE = 3;
    public static final int VALIGN_BOTTOM = 4;
    public static final int VALIGN_WAIT = 5;
    public int offsetX;
    public short verticalAlign;
    public short horizontalAlign;
    public String text;
    public short layoutFlags;
    public String[] texts;
    public String[] images;
    public String linkUrl;
    public ItemRecord style;
    public int offsetY;

    /**
     * Unknown words give VALIGN_NONE (0); a null argument throws NullPointerException because
     * equals is called on it.
     */
    public static short parseVerticalAlign(String alignStr) {
        short i = 0;
        if (alignStr.equals("top")) {
            i = VALIGN_TOP;
        } else if (alignStr.equals("listTop")) {
            i = VALIGN_TOP_LIST;
        } else if (alignStr.equals("mid")) {
            i = VALIGN_MIDDLE;
        } else if (alignStr.equals("bot")) {
            i = VALIGN_BOTTOM;
        } else if (alignStr.equals("wait")) {
            i = VALIGN_WAIT;
        }

        return i;
    }

    /**
     * Anything other than text or imgLink maps to TYPE_NONE.
     */
    public static short parseElementType(String typeStr) {
        short i = 0;
        if (typeStr.equals("text")) {
            i = TYPE_TEXT;
        } else if (typeStr.equals("imgLink")) {
            i = TYPE_IMG_LINK;
        }

        return i;
    }

    /**
     * Inverse of parseVerticalAlign for codes 1 to 5; VALIGN_NONE and any other code give null,
     * which parseVerticalAlign cannot take back.
     */
    public static String verticalAlignName(int align) {
        String res = null;
        switch (align) {
            case VALIGN_TOP:
                res = "top";
                break;
            case VALIGN_TOP_LIST:
                res = "listTop";
                break;
            case VALIGN_MIDDLE:
                res = "mid";
                break;
            case VALIGN_BOTTOM:
                res = "bot";
                break;
            case VALIGN_WAIT:
                res = "wait";
                break;
        }

        return res;
    }

    /**
     * The three text and image slots start as null.
     */
    public LayoutSpec() {
        this.texts = new String[3];
        this.images = new String[3];
    }
}
