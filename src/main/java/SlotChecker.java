/**
 * Per-slot rules of the SlotLayout rows, by row (kind) and index (code).
 */
final class SlotChecker {

    /**
     * The soft keys and the four arrows of row 0 keep their frame at their own corner; every
     * other slot centres a larger frame on its box.
     */
    public static boolean isFixed(int kind, int code) {
        // Six slots in all: the two soft keys and the four arrows, bounds included.
        return kind == 0 && code >= 5 && code <= 10;
    }

    /**
     * The four seat entries of the match setup (row 1, slots 8 to 11) follow the selected seat.
     */
    public static boolean isLinked(int kind, int code) {
        return kind == 1 && code >= 8 && code <= 11;
    }

    /**
     * A slot is drawn while it exists and is shown (flag 1).
     */
    public static boolean isVisible(int row, int idx) {
        GameObject slot = SlotLayout.slots[row][idx];
        // A slot never created is null and counts as hidden.
        return slot != null && slot.hasFlag(1);
    }
}
