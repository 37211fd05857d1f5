// Stand-in for Nokia UI's FullCanvas (com.nokia.mid.ui), which no registry serves:
// a Canvas that takes the whole screen. The key constants and getGameAction are Canvas's own.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
