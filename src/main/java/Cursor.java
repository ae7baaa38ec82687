/**
 * Widget subclass that adds only a public itemId field.
 */
class Cursor extends Widget {
	
	public int itemId;
	
}
