/**
 * One entry of a FocusMenu: the box it takes in the menu's content and the widget or GameObject it
 * shows.
 */
final class ListNode {

    public int kind;
    public int x;
    public int y;
    public int width;
    public int height;
    public Object item;
    /**
     * Links to the neighbouring entries in both directions.
     */
    public ListNode next;
    public ListNode prev;
}
