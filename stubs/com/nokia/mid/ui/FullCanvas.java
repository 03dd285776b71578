// Stand-in for the phone maker's UI API, which no registry serves: a plain full-screen Canvas so
// that the game runs in MicroEmulator. Only the members the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here, unlike the maker's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
