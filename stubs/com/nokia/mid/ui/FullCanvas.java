/*
 * Stand-in for Nokia's FullCanvas (Nokia UI API), which no package registry serves: a Canvas that
 * covers the whole screen. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
