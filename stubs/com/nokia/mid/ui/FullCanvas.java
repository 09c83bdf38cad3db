// Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: only the members
// this game uses, on top of MIDP 2.0's own full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /** The left soft key. */
    public static final int KEY_SOFT1 = -6;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
