package com.belvenix.applets.examples;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.io.PrintStream;

/** Scribble - an applet which draws freehand in the applet window as the user
    drags the mouse.
 */
public class Scribble extends Applet {
	private static java.io.PrintStream standardOutput = java.lang.System.out;

	int xStart, yStart;

	public void init() {
    }
	// This is the mouseDown method - it is called by the
	// system when the user presses the mouse button.  It records
	// the starting point of the next line segment.
	public boolean mouseDown(Event evt, int x, int y) {
		// A new press starts a fresh stroke, so it is not joined to the previous one.
		xStart = x;
		yStart = y;
	    return true;
	}

	// This is the mouseDrag method - it is called 
	// by the system when the user drags the mouse (i.e. moves
	// the mouse while pressing the mouse button).  x & y are the
	// current position of the mouse.  A line is drawn from the
	// previous position to the current one.
	public boolean mouseDrag(Event evt, int x, int y) {
	    Graphics g = getGraphics();
	    g.drawLine(xStart, yStart, x, y);
	    // The end of this segment becomes the start of the next, so successive drags form one
	    // continuous line.
	    xStart = x;
	    yStart = y;
	    return true;
	}
}
