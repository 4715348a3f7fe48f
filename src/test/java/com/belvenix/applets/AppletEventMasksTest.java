/*
 * Checks that, with event masks on, showing the drag mask puts a component the size of another
 * applet over that applet, forwards the mouse events it gets to the page as synthetic events, and
 * is removed when the mask is hidden. The test starts its own host and compares only the script
 * calls made after its own steps.
 */
package com.belvenix.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.applets.examples.AppletHost;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSObject;

import org.junit.Test;

// ISCEventProxy with useEventMasks: a transparent mask over each other applet takes the drag's events
public class AppletEventMasksTest {

    @Test
    public void masksForwardEventsOfTheAppletTheyCover() throws Exception {
        AppletHost host = new AppletHost(Map.of("useEventMasks", "true"));
        host.start();
        new Robot().waitForIdle();
        ISCEventProxy proxy = (ISCEventProxy)host.getApplet("eventProxy");
        Applet scribble = host.getApplet("scribble");
        int before = JSObject.getWindow(null).evaluated().size();
        proxy.showDragMask();
        // The mask is the applet's first child, so the dispatched drag reaches it and not the
        // applet.
        Component mask = scribble.getComponent(0);
        assertEquals(scribble.getSize(), mask.getSize());
        // A drag with the first button held becomes a 'mousemove' with buttonNum 0, and its target
        // names the covered applet.
        AppletHostTest.send(mask, MouseEvent.MOUSE_DRAGGED, 30, 40);
        proxy.hideDragMask();
        assertEquals(0, scribble.getComponentCount());
        List<String> js = JSObject.getWindow(null).evaluated();
        assertEquals(List.of("isc.EventHandler.handleSyntheticEvent({type: 'mousemove',buttonNum: 0,clientX: 30,clientY: 40,target: window['scribble']})"),
                     js.subList(before, js.size()));
        host.stop();
    }
}
