/*
 * Stand-in for the Nokia UI API (not served by any registry): com.nokia.mid.ui.DirectGraphics, built
 * on MIDP 2.0 Graphics. Nokia rotations turn counter-clockwise and are mapped onto the Sprite
 * transforms of Graphics.drawRegion. MIDP Graphics has no alpha: a translucent ARGB colour is set
 * on the AWT graphics under MicroEmulator's Graphics.
 */
package com.nokia.mid.ui;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	// Sprite transforms for 0, 90, 180 and 270 degrees counter-clockwise, without and with the flip
	// (as GameView.transforms pairs them: TRANS_ROT90 = 270, TRANS_MIRROR_ROT90 = 8192 + 90)
	private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT90};
	private static final int[] FLIPPED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** Sets the Graphics colour with its alpha byte, for the fills and lines drawn after it. */
	public void setARGBColor(int argbColor) {
		g.setColor(argbColor & 0xFFFFFF);
		if (argbColor >>> 24 != 255) {
			try {
				Field awt = g.getClass().getDeclaredField("g");
				awt.setAccessible(true);
				((java.awt.Graphics) awt.get(g)).setColor(new java.awt.Color(argbColor, true));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws img with a manipulation: a rotation of 0, 90, 180 or 270 degrees counter-clockwise plus
	 * FLIP_HORIZONTAL and/or FLIP_VERTICAL. The anchor applies to the manipulated image.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
		boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
		// A vertical flip is a horizontal flip turned by 180 degrees.
		if ((manipulation & FLIP_VERTICAL) != 0) {
			flip = !flip;
			rotation += 180;
		}
		int transform = (flip ? FLIPPED : TRANSFORMS)[rotation % 360 / 90];
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/** Fills a convex polygon in argbColor; the Graphics colour is kept. */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int color = g.getColor();
		setARGBColor(argbColor);
		for (int i = 2; i < nPoints; i++) {
			g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i - 1], yPoints[yOffset + i - 1],
					xPoints[xOffset + i], yPoints[yOffset + i]);
		}
		g.setColor(color);
	}
}
