abstract interface Layout2
{
  /**
   * Panel sits 50 pixels left of centre and 10 above the bottom edge.
   */
  public static final int panelX = Screen.halfWidth - 50;
  public static final int panelY = Screen.screenHeight - 10;
}
