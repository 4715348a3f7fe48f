package com.belvenix.applets;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSObject;

public class ISCEventProxy extends java.applet.Applet implements MouseListener, MouseMotionListener {
    
    // Forwards mouse events from the other applets on the page into the ISC event handling
    // framework over LiveConnect, so that drag and drop keeps working while the mouse is over
    // an applet.
    //
    // In drag mode either a mouse listener is registered on each applet, or a transparent
    // event mask is placed over each applet (useEventMasks), and every event received is
    // passed to isc.EventHandler.handleSyntheticEvent().
	private static PrintStream out = System.out;
    private static boolean debug = false; 
	private static boolean useEventMasks = false;
	
	private static JSObject window;
	/**
	 * Static and synchronized, so commands queued by any instance share one list and are replayed
	 * by whichever instance first obtains the window.
	 */
	private static List jsEvalQueue = Collections.synchronizedList(new ArrayList());
	
	Map maskedApplets;
	AppletContext appletContext;
	
	/**
	 * Clearing the static window makes later non-queueable evals drop and queueable ones queue
	 * until connectToWindow succeeds again.
	 */
	public void cleanup() {
        debug("ISCEventProxy: cleanup()");
	    window = null;
	    hideDragMask();
	    appletContext = null;
	}
	
	public void start() {
    
        // handle debug parameter
        String doDebug = null;
        try {
            doDebug = getParameter("debug");
            // Any value other than "true", ignoring case, turns debug off.
            if (doDebug != null) debug = Boolean.valueOf(doDebug).booleanValue();
            if (debug) out.println("ISCEventProxy: debug enabled");
        } catch (Exception e) {
            out.println("Couldn't parse value of debug parameter: "+doDebug);
        }
        
	    // handle "useEventMasks" parameter
	    String useEventMasksString = null;
	    try {
	        useEventMasksString = getParameter("useEventMasks");
	        // Any value other than "true", ignoring case, turns masks off.
	        if (useEventMasksString != null) useEventMasks = Boolean.valueOf(useEventMasksString).booleanValue();
	        out.println("ISCEventProxy: using "+ (useEventMasks ? "eventMasks" : "eventRegistry"));
	    } catch (Exception e) {
	        out.println("Couldn't parse value of useEventMasks parameter: " + useEventMasks + " - using " + (useEventMasks ? "eventMasks" : "eventRegistry"));
	    }
        
        String javaVersion = "N/A";
        try {
            javaVersion = System.getProperty("java.version");
        } catch (java.lang.SecurityException se) {
            javaVersion = "N/A:security-restricted" ;
        }
        out.println("ISCEventProxy: start() - jvm version: "+ javaVersion);
        
        
        // tell the page that the applet has started; the call is queued until the
        // window object is available.
        jsEval("isc.Applet.initComplete('"+ javaVersion +"')");

		// The window must be connected first so the queued initComplete call actually runs;
		// cleanup then removes any listeners or masks left on the other applets.
		connectToWindow(); 
		cleanup();
	}
	
	public void destroy() {
        debug("ISCEventProxy: destroy()");
	    cleanup();
	}
	
	// connect to the JS window object, if we haven't done so already.
	private final void connectToWindow() {
	    if (appletContext == null) appletContext = getAppletContext();
	    // Any failure here leaves window null, so the next call to connectToWindow tries again.
	    if (window == null) try { 
	        window = JSObject.getWindow(this); 
	        if (window != null) {
	        	// run the commands that were queued while the window object was unavailable
	        	Iterator iterator = jsEvalQueue.iterator();
	        	while (iterator.hasNext()) {
	        		String command = (String) iterator.next();
	        		debug("Processing queued command: "+ command);
	        		jsEval(command);
	        		// Safe to remove while iterating because window is now non-null, so the jsEval
	        		// above runs immediately and never re-adds to this queue. The queue drains in
	        		// insertion order.
	        		iterator.remove();
	        	}
	        }
	    } catch (Exception eee) {
	    }
	}

	public void hideDragMask() {
        debug("ISCEventProxy: hideDragMask()");
	    connectToWindow();
	    // Without both the context and the window there is nothing to unregister, so this is a
	    // no-op.
	    if (appletContext == null || window == null) return;
		if (useEventMasks) {
			// remove all the event masks and forget them
			Iterator iterator = maskedApplets.keySet().iterator();
			while (iterator.hasNext()) {
				Component mask = (Component) iterator.next();
				Applet applet = (Applet) maskedApplets.get(mask);
				try {
					applet.remove(mask);
				} catch (Exception e) {}
			}
			
			// Masks are forgotten even when remove failed, so a later showDragMask starts from an
			// empty map.
			maskedApplets.clear();
		} else {
			// find the other applets.
			Enumeration e = appletContext.getApplets();
			while (e.hasMoreElements()) {
			    Applet applet = (Applet)e.nextElement();
			    // The proxy never listens to itself, matching showDragMask.
			    if (applet == this) continue; // skip self.
			    try {
			        applet.removeMouseListener(this);
			        applet.removeMouseMotionListener(this);
			    } catch (Exception ee) {}
			}
		}
	}
    
	public void showDragMask() {
        debug("ISCEventProxy: showDragMask()");
	    connectToWindow();
	    if (appletContext == null || window == null) return;
		// Find the other applets
		Enumeration e = appletContext.getApplets();
		while (e.hasMoreElements()) {
		    Applet applet = (Applet) e.nextElement();
		    if (applet == this) continue;
		    try {
		    	if (useEventMasks) {
		    		// create a transparent event mask on top of the applet.
		    		Component eventCanvas = new TransparentComponent();
		    		// Index 0 puts the mask first in the applet's component order, so it receives
		    		// mouse events ahead of the applet's other children.
		    		applet.add(eventCanvas, 0);
		    		// The size is copied once, so a later resize of the applet does not resize the
		    		// mask.
		    		eventCanvas.setSize(applet.getSize());
		            eventCanvas.addMouseListener(this);
		            eventCanvas.addMouseMotionListener(this);
		            // Keyed by mask rather than applet, because handleMouseEvent looks the applet
		            // up from the event source.
		            maskedApplets.put(eventCanvas, applet);
		    	} else {
		    		applet.addMouseListener(this);
		    		applet.addMouseMotionListener(this);
		    	}
		    } catch (Exception ee) {
                debug("Problem masking applet: "+ ee.toString());
		    }
        }
	}
	
	
	
	// mouse handlers: every event is forwarded into ISC.
	public void mouseClicked(MouseEvent e) { handleMouseEvent(e); }
	public void mouseEntered(MouseEvent e) { handleMouseEvent(e); }
	public void mouseExited(MouseEvent e) { handleMouseEvent(e); }
	public void mousePressed(MouseEvent e) { handleMouseEvent(e); }
	public void mouseReleased(MouseEvent e) { handleMouseEvent(e); }
	public void mouseDragged(MouseEvent e) { handleMouseEvent(e); }
	public void mouseMoved(MouseEvent e) { handleMouseEvent(e); }
	
	public void handleMouseEvent(MouseEvent e) {

		debug("Got mouse event: "+ e.toString());
        
        // handle button info
		int buttonNum = e.getButton();
		if (buttonNum == e.BUTTON1) buttonNum = 0; // left
		else if (buttonNum == e.BUTTON3) buttonNum = 2; // right
		else buttonNum = -1; // any other button, or none
		
		// coordinates are relative to the component the event came from.
		int clientX = e.getX(); 
		int	clientY = e.getY();
		
		// pressed and released map to mousedown/mouseup, everything else to mousemove.
        String type = null;
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED: type = "mousedown"; break;
            case MouseEvent.MOUSE_RELEASED: type = "mouseup"; break;
            default: type = "mousemove";
        }
        
        String target = null;
        if (useEventMasks) {
        	// find which applet this was.
        	Component source = (Component) e.getSource();
        	Applet applet = (Applet) maskedApplets.get(source);
        	// Events from a component that is not a registered mask are ignored.
        	if (applet == null) return;
        	
        	// else, get the id.
    		target = getName(applet);        	    
    		
    		// consume the event on the mask
            e.consume();
		
        // if not masking, just get it from the source.
    	} else {
			target = getName((Applet) e.getSource());
    	}
		
		// For example, a press at 10,20 on an applet named app1 gives {type:
		// 'mousedown',buttonNum: 0,clientX: 10,clientY: 20,target: window['app1']}.
		String eventObj = "{"+
			"type: '"+ type +"',"+
			"buttonNum: "+ buttonNum +","+
			"clientX: "+ clientX +","+
			"clientY: "+ clientY +","+
			"target: window['"+ escapeJS(target) +"']" +
			"}";

		// fire the event into isomorphic.
        if (type != null && window != null) {
	        jsEval("isc.EventHandler.handleSyntheticEvent("+ eventObj +")", false);
        }
	}
	
	public String getName(Applet applet) {

		// Lookup order is iscCanvasID, then name, then the applet's toString().
		String name = applet.getParameter("iscCanvasID");
        if (name == null) name = applet.getParameter("name");
		if (name == null) name = applet.toString();
		return name;
	}    
	private class TransparentComponent extends Component {
	    /**
	     * Painting nothing keeps the mask visually transparent while it still receives mouse
	     * events.
	     */
	    public void paint(Graphics g) {}
	}
    
	
	// JS bridging methods.

    
    public void jsLogDebug(String string) {
        jsEval("isc.Applet.logDebug('"+ escapeJS(string) +"')");
    }
    
    public void jsLogInfo(String string) {
        jsEval("isc.Applet.logInfo('"+ escapeJS(string) +"')");
    }
    
    public void jsLogWarn(String string) {
        jsEval("isc.Applet.logWarn('"+ escapeJS(string) +"')");
    }
    
    public void jsLogError(String string) {
        jsEval("isc.Applet.logError('"+ escapeJS(string) +"')");
    }
    
    // escapes text for use inside a single-quoted JS string literal
    private static String escapeJS(String string) {
        // A null name stays null and concatenates as the text null, giving window['null'].
        if (string == null) return null;
        // Backslashes must be doubled first; doing it later would double the backslashes just
        // added before quotes. For example, it's becomes it\'s, and a\b becomes a\\b.
        return string.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
    
    // evaluates the command, queuing it if the window object isn't available yet
    public void jsEval(String command) {    
        jsEval(command, true);
    }
    

    public void jsEval(String command, boolean queueable) {
    	// Non-queueable calls, such as mouse events, are never replayed later. With a null window,
    	// window.eval throws, and the catch below drops the call silently.
    	if (window == null && queueable == true) {
    		debug("can't exec: "+ command +" - window object is null: queuing");
    		jsEvalQueue.add(command);
    		return;
    	}
    	
    	try {
            window.eval(command);
    	} catch (Throwable throwable) {}
    }
    
    public void debug(String string) {
        if (debug) out.println(string);
    }
    
    private final void initFields() 
    {
        this.maskedApplets = new HashMap();
    }

    /**
     * maskedApplets must exist before any mask is shown or hidden.
     */
    public ISCEventProxy()
    {
        initFields();
    }
}
