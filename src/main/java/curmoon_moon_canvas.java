/*
 * Shows a moon image at the canvas's top-left corner, or a centred loading message while no image
 * is set. setImage stores the image and repaints.
 */
import java.awt.Canvas;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

class curmoon_moon_canvas extends Canvas {
	Image imMoon = null;

	
	public void setImage(Image img) {
		imMoon = img;
		repaint();
	}
	
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		// Returning true keeps this observer notified, so each loading step schedules a repaint
		// within 50 ms.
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
		String szBuilding = "Loading and/or building image...";
		FontMetrics fm;
		int cx;
		int cy;
		Rectangle rBounds;
		if (imMoon != null) {
			g.drawImage(imMoon, 0, 0, this);
		} else {
			fm = getFontMetrics(getFont());
			cx = fm.stringWidth(szBuilding);
			cy = fm.getHeight();
			rBounds = bounds();
			g.drawString(szBuilding, (rBounds.width - cx) / 2, 
						 (rBounds.height - cy) / 2 + cy - fm.getDescent());
		}
	}
}

/* End of File */
