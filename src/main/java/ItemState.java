/**
 * Mutable record of an item's state, grid row, column, count and dirty flag, with no other
 * behavior.
 */
final class ItemState {

    private byte kind = 0;

    private static Sprite sprite = null;
    private static int lastSprite = -1;
    private int slotX = 0;
    private int slotY = 0;

    public boolean dirty = false;
    public int state = 0;
    public int row = 0;
    public int column = 0;
    public int count = 0;

    public ItemState() {
        dirty = false;
    }

}
