/*
 * Applet that sets a fixed greeting at construction and draws it at the window's left edge on each
 * repaint.
 */
package com.belvenix.applets.examples;

import java.applet.Applet;
import java.awt.Graphics;

/** "Hello World" applet example. */
public class HelloWorld extends Applet {
    /*  text to render */
    String toDraw;

    public void paint(Graphics g) {
        super.paint(g);
        // The y argument is the text baseline, so 20 leaves room above it for the glyphs.
        g.drawString(toDraw, 0, 20);
    }
    private final void initToDraw() {
        toDraw = "Java:\nHello World";
    }

    public HelloWorld() {
        super();
        initToDraw();
    }
}
