/*
 * Stand-in for the Nokia UI API (not served by any registry): com.nokia.mid.ui.DirectUtils, built on
 * MIDP 2.0. MIDP mutable images have no alpha channel, so createImage makes a MicroEmulator mutable
 * image backed by an ARGB buffer: pixels that nothing is drawn on keep the given ARGB colour.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	/** A mutable width x height image, every pixel set to argb (0 is fully transparent). */
	public static Image createImage(int width, int height, int argb) {
		return new ArgbImage(width, height, argb);
	}

	static class ArgbImage extends J2SEMutableImage {
		private BufferedImage img;

		ArgbImage(int width, int height, int argb) {
			super(width, height);
			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			int[] row = new int[width];
			for (int i = 0; i < width; i++) {
				row[i] = argb;
			}
			for (int y = 0; y < height; y++) {
				img.setRGB(0, y, width, 1, row, 0, width);
			}
		}

		public Graphics getGraphics() {
			Graphics2D g = img.createGraphics();
			g.setClip(0, 0, img.getWidth(), img.getHeight());
			Graphics graphics = new J2SEDisplayGraphics(g, this);
			graphics.setColor(0);
			return graphics;
		}

		public java.awt.Image getImage() {
			return img;
		}

		public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
			img.getRGB(x, y, width, height, argb, offset, scanlength);
		}
	}
}
