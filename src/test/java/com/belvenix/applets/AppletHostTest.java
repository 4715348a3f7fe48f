/*
 * Starts the example host once for the whole class, with debug set to "maybe" and event masks off,
 * and captures what it prints while it starts. Painting is checked by reading screen pixels
 * through a Robot. The proxy's forwarding is checked through the script calls that JSObject
 * records. The tests run in name order because they share one host, one Robot and the page's
 * history of evaluated calls. For example, the proxy test expects the first evaluated call to be
 * the init message with the running Java version.
 */
package com.belvenix.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.applets.examples.AppletHost;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSObject;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the applets on the example host's page, under a display (Xvfb); ISCEventProxy with its event registry
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppletHostTest {

    private static AppletHost host;
    private static Robot robot;
    /**
     * Holds everything printed to standard output while the host starts, so debugParameter can
     * look for start-up messages later.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeClass
    public static void startPage() throws Exception {
        PrintStream stdout = System.out;
        // Standard output is redirected only around start-up and restored in finally, so a failed
        // start still leaves later output on the console.
        System.setOut(new PrintStream(console, true));
        try {
            host = new AppletHost(Map.of("debug", "maybe", "useEventMasks", "false"));
            host.start();
        } finally {
            System.setOut(stdout);
        }
        robot = new Robot();
        robot.waitForIdle();
        // The pause after the event queue goes idle gives the applets time to paint before any
        // test captures the screen.
        robot.delay(500);
    }

    // the dark pixels of a component's area on the screen, in a row
    static int darkPixels(Component component, int fromX, int toX, int fromY, int toY) {
        Point origin = component.getLocationOnScreen();
        // The capture rectangle is offset from the component's screen origin, so the bounds are
        // component coordinates; for example (0, 150, 5, 25) captures a strip 150 pixels wide and
        // 20 pixels high.
        BufferedImage screen = robot.createScreenCapture(new java.awt.Rectangle(origin.x + fromX, origin.y + fromY, toX - fromX, toY - fromY));
        int dark = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                Color color = new Color(screen.getRGB(x, y));
                // A pixel counts as dark when its red, green and blue add up to less than 200 out
                // of 765, so black text and lines count and a light background does not.
                if (color.getRed() + color.getGreen() + color.getBlue() < 200) dark++;
            }
        }
        return dark;
    }

    static void send(Component component, int id, int x, int y) {
        // The event goes straight to the component, with the first button held and a click count
        // of one, so no real pointer or window focus is needed.
        component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void helloWorldPaintsItsText() {
        assertTrue(darkPixels(host.getApplet("hello"), 0, 150, 5, 25) > 20);
    }

    // before the proxy's listeners join Scribble: a component with listeners gets no 1.0-style events
    @Test
    public void dragDrawsALineOnScribbleUntilRepainted() throws Exception {
        Applet scribble = host.getApplet("scribble");
        // The strip from y 95 to 106 surrounds the drag line at y 100, and x 20 to 150 lies inside
        // the drag from 10 to 160, so it must start empty.
        assertEquals(0, darkPixels(scribble, 20, 150, 95, 106));
        send(scribble, MouseEvent.MOUSE_PRESSED, 10, 100);
        send(scribble, MouseEvent.MOUSE_DRAGGED, 160, 100);
        robot.waitForIdle();
        // At least 100 dark pixels over a 130-pixel-wide strip means a line was drawn across most
        // of it.
        assertTrue(darkPixels(scribble, 20, 150, 95, 106) >= 100);
        // what it draws isn't kept: painting the applet again clears it
        scribble.repaint();
        robot.waitForIdle();
        robot.delay(300);
        assertEquals(0, darkPixels(scribble, 20, 150, 95, 106));
    }

    @Test
    public void eventProxyTellsThePageAndForwardsDragEvents() throws Exception {
        // The init message must be the first call the page ever evaluated, so this relies on the
        // earlier tests not having reset the history.
        List<String> js = JSObject.getWindow(null).evaluated();
        assertEquals("isc.Applet.initComplete('" + System.getProperty("java.version") + "')", js.get(0));
        ISCEventProxy proxy = (ISCEventProxy)host.getApplet("eventProxy");
        Applet hello = host.getApplet("hello");
        proxy.showDragMask();
        // Only the press falls between showing and hiding the mask, so it is the one event
        // expected as a 'mousedown'; the release after hideDragMask must not appear.
        send(hello, MouseEvent.MOUSE_PRESSED, 10, 20);
        proxy.hideDragMask();
        send(hello, MouseEvent.MOUSE_RELEASED, 12, 22);
        // Only the calls made after the ones counted at the start of this test are compared.
        List<String> forwarded = JSObject.getWindow(null).evaluated().subList(js.size(), JSObject.getWindow(null).evaluated().size());
        assertEquals(List.of("isc.EventHandler.handleSyntheticEvent({type: 'mousedown',buttonNum: 0,clientX: 10,clientY: 20,target: window['hello']})"),
                     forwarded);
    }

    // a debug value other than "true" leaves debugging off, and says nothing of it
    @Test
    public void debugParameter() {
        // The registry message printed at start-up shows which event mechanism the proxy chose.
        assertTrue(console.toString().contains("ISCEventProxy: using eventRegistry"));
        assertFalse(console.toString().contains("debug enabled"));
        assertFalse(console.toString().contains("Couldn't parse value of debug parameter"));
    }
}
