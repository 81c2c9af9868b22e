/*
 * Holds one static Graphics reference, public and never assigned within this class.
 */
import javax.microedition.lcdui.Graphics;

public class BaseScreen {
	public static Graphics graphics;
}
