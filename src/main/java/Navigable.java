import javax.microedition.lcdui.Graphics;

/**
 * A menu the Game steps, paints and moves the focus of each frame.
 */
interface Navigable {

    public void update();

    public void paint(Graphics graphics);

    /**
     * forward chooses which way the focus moves.
     */
    public void moveFocus(boolean forward);

    public boolean isActive();
}
