/*
 * Stand-in for the Nokia UI API (not served by any registry): com.nokia.mid.ui.FullCanvas, a Canvas
 * that covers the whole screen. Built on the MIDP 2.0 full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
