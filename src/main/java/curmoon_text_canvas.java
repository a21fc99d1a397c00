/*
 * Paints one string in white on a black background, placed by alignment flags fixed at
 * construction. setText stores the string and requests a repaint. paint draws into an off-screen
 * image that is reused between paints, then copies it to the screen. Nothing is drawn while the
 * text is null.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

class curmoon_text_canvas extends Canvas {
	public static final int alignLeft   = 0x01;
	public static final int alignCenter = 0x02;
	public static final int alignRight  = 0x04;
	public static final int alignTop    = 0x08;
	public static final int alignMiddle = 0x10;
	public static final int alignBottom = 0x20;
	public static final int alignH      = (alignLeft | alignCenter | alignRight);
	public static final int alignV      = (alignTop | alignMiddle | alignBottom);

	int align = 0;
	String szText = null;
	Image imOffScreen = null;
	
	protected curmoon_text_canvas(int flags) {
		super();
		align = flags;
	}
	
	public void setText(String s) {
		szText = s;
		repaint();
	}
	
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		repaint(50);
		return true;
	}

	public void update(Graphics g) {
		paint(g);
	}
	
	public void paintAll(Graphics g) {
		paint(g);
	}
	
	public void paint(Graphics g) {
		FontMetrics fm;
		int cx;
		int cy;
		Rectangle rBounds;
		Graphics gOff;
		int x;
		int y;
		if (szText != null) {
			fm = getFontMetrics(getFont());
			cx = fm.stringWidth(szText);
			cy = fm.getHeight();
			rBounds = bounds();
			// The buffer is created at the first paint, and again when the canvas size changes.
			if (imOffScreen == null || imOffScreen.getWidth(this) != rBounds.width || imOffScreen.getHeight(this) != rBounds.height)
				imOffScreen = createImage(rBounds.width, rBounds.height);
			gOff = imOffScreen.getGraphics();
			x = 1;
			// The defaults are the left edge with a one-pixel margin and the vertical centre; with
			// height 40, font height 12 and descent 3, the baseline is 14 + 12 - 3 = 23.
			y = (rBounds.height - cy) / 2 + cy - fm.getDescent();
			// Centre is tested before right, so centre wins when both flags are set; top likewise
			// beats bottom.
			if ((align & alignCenter) != 0)
				x = (rBounds.width - cx) / 2;
			else if ((align & alignRight) != 0)
				x = rBounds.width - cx - 1;
			if ((align & alignTop) != 0)
				y = cy + 1;
			else if ((align & alignBottom) != 0)
				y = rBounds.height - fm.getDescent() - 1;
			gOff.setColor(Color.black);
			gOff.fillRect(0, 0, rBounds.width, rBounds.height);
			gOff.setColor(Color.white);
			gOff.drawString(szText, x, y);
			gOff.dispose();
			g.drawImage(imOffScreen, 0, 0, this);
		}
	}
}

/* End of File */
