/**
 * Screen positions shared by seats, panels and slot icons. Player implements this interface, so it
 * uses the constants without qualification.
 */
abstract interface Layout
{
  /**
   * Panel sits 50 pixels left of centre and 10 above the bottom edge.
   */
  public static final int panelX = Screen.halfWidth - 50;
  public static final int panelY = Screen.screenHeight - 10;

  /**
   * Cards may be dragged up to 10 pixels from either side edge.
   */
  public static final int MIN_LAYOUT_WIDTH = Screen.screenWidth;
  /**
   * The draw pile sits at x 2, below the left seat's cards and above the bottom hand.
   */
  public static final int DECK_DRAW_Y = 205;
  /**
   * Top of the stock row; the picked stock card rises above it by Card.spacing.
   */
  public static final int stockRowY = 196;
  /**
   * Avatar anchor per seat: 0 bottom right, 1 left, 2 top, 3 right.
   */
  public static final int[][] basePos = { { 216, 256 }, { 22, 64 }, { 180, 14 }, { 218, 64 } };
  /**
   * Each label sits 34 pixels below its seat's basePos anchor, at the same x. For example, seat 0
   * goes from 256 to 290.
   */
  public static final int[][] labelPos = { { 216, 290 }, { 22, 98 }, { 180, 48 }, { 218, 98 } };
  /**
   * Every seat's hint draws 12 pixels above the first slot target of that seat in slotPos.
   */
  public static final int[][] hintOffsets = { { 0, -12 }, { 0, -12 }, { 0, -12 }, { 0, -12 } };
  /**
   * Turn marker and emote offset from the seat anchor toward the table; row 4 is the second
   * local player.
   */
  public static final int[][] seatOffsets = { { -24, -24 }, { 24, 10 }, { 0, 24 }, { -24, 10 }, { 24, -24 } };
  /**
   * Targets of the bonus hit icons, five beside each seat, 7 pixels apart.
   */
  public static final int[][][] slotPos = {
    { { 202, 282 }, { 209, 282 }, { 216, 282 }, { 223, 282 }, { 230, 282 } },
    { { 8, 90 }, { 15, 90 }, { 22, 90 }, { 29, 90 }, { 36, 90 } },
    { { 166, 40 }, { 173, 40 }, { 180, 40 }, { 187, 40 }, { 194, 40 } },
    { { 204, 90 }, { 211, 90 }, { 218, 90 }, { 225, 90 }, { 232, 90 } } };
  /**
   * The wheel result banner slides down from panelTop to panelBottom; its message sits at
   * messageY.
   */
  public static final int panelTop = 40;
  public static final int panelBottom = 90;
  public static final int messageY = 250;
}
