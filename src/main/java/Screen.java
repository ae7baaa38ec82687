/**
 * Fixed 240 by 320 screen geometry and its half sizes.
 */
abstract interface Screen
{
  public static final int screenWidth = 240;
  public static final int screenHeight = 320;
  public static final int halfWidth = 120;
  public static final int halfHeight = 160;
  public static final boolean enabled = true;
}
