package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package serves: a Canvas that turns
 * full-screen mode on. Nothing more of the Nokia API is here.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        this.setFullScreenMode( true );
    }
}
