/*
 * Caches up to 28 item images keyed by item id and refills the slots round robin. slotFor returns
 * the slot already holding an id. Otherwise it loads "item/<id>" into nextSlot, overwriting
 * whatever was there. drawItem draws either the whole image or one 20x20 cell of a sprite sheet.
 * Java zero-fills imageIds, so until clearIds sets every slot to -1, a lookup for id 0 matches an
 * empty slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemImageCache {

    private static final int MAX_ITEM_IMAGES = 28;
    private static final int NONE = -1;

    private static Image[] images = new Image[MAX_ITEM_IMAGES];
    private static int[] imageIds = new int[MAX_ITEM_IMAGES];
    /**
     * Next slot to overwrite; it wraps from 27 back to 0.
     */
    private static byte nextSlot = 0;
    private static boolean loading = false;

    public static void clearIds() {
        for (int i = 0; i < MAX_ITEM_IMAGES; ++i) {
            imageIds[i] = NONE;
        }
    }

    private static Image getImage(final short id) {
        final byte slot = slotFor(id);
        if (images[slot] != null) {
            return images[slot];
        }
        // Falls back to the placeholder image when the slot's load produced null.
        return ScreenUtil.loadImage("item/noitem");
    }

    public static void drawItem(final Graphics g, final MapInfo item, final int x, final int y) {
        if (item == null) {
            return;
        }
        final Image img = getImage(item.width);
        if (item.tiles == null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // draw one 20x20 cell of the sprite sheet
        g.setClip(x, y, 20, 20);
        // tiles[0] is a 1-based row and tiles[1] a 1-based column. For tiles {2,3}, the sheet
        // shifts 40 left and 20 up, so that cell lands at x,y inside the clip.
        g.drawImage(img, x - (item.tiles[1] - 1) * 20, y - (item.tiles[0] - 1) * 20,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
    }

    private static byte slotFor(final short id) {
        for (byte i = 0; i < MAX_ITEM_IMAGES; ++i) {
            if (imageIds[i] == id) {
                return i;
            }
        }
        // Raised on every cache miss; only setLoading clears it.
        loading = true;
        images[nextSlot] = ScreenUtil.loadImage(new StringBuffer().append("item/").append(id).toString());
        imageIds[nextSlot] = id;
        final byte slot = nextSlot;
        nextSlot = (byte) ((nextSlot + 1) % MAX_ITEM_IMAGES);
        return slot;
    }

    public static boolean isLoading() {
        return loading;
    }

    public static void setLoading(final boolean base) {
        loading = base;
    }

}
