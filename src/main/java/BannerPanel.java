/*
 * Paints a banner strip when dirty or on a full repaint: a 230 by 34 filled box, a clipped text-id
 * label on the left and this.text right-aligned, then clears dirty.
 */
import javax.microedition.lcdui.Graphics;

final class BannerPanel extends Widget {
  public final void update() {
  }

  public final void paint(Graphics graphics) {
    if(this.dirty || Game.repaintAll){
      Game.fillRect(x,y,230,34,0x50000000, 0);
      String label = Game.fonts[3].clipText(Game.textOf(this.textId), 200);
      Game.drawText(Game.backBuffer, 3, label, x + 4, y + 17, Graphics.VCENTER | Graphics.LEFT, 0xffffffff);
      Game.drawText(Game.backBuffer, 3, this.text, ((x +width) - 4), y + 17, Graphics.VCENTER | Graphics.RIGHT, 2);
      this.dirty = false;
    }
  }
}
