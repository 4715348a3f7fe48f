package com.belvenix.applets.examples;

import com.belvenix.applets.ISCEventProxy;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An example host for the applets, the browser's part of a page and no more: a Frame that holds
 * HelloWorld, Scribble and ISCEventProxy side by side, a stub that hands each applet its parameters
 * and a context that hands them each other. The page's LiveConnect window is the stand-in
 * netscape.javascript.JSObject. Arguments are ISCEventProxy's parameters, as name=value
 * (debug, useEventMasks).
 */
public class AppletHost implements AppletContext {

    public final Frame frame = new Frame("belvenix applets");
    /**
     * Insertion order is kept, so getApplets and start visit hello, scribble, then eventProxy, and
     * the proxy starts last.
     */
    public final Map<String, Applet> applets = new LinkedHashMap<>();

    // the applets on the page, by name, each with its parameters
    public AppletHost(Map<String, String> proxyParameters) {
        frame.setLayout(new GridLayout(1, 3));
        add("hello", new HelloWorld(), Collections.<String, String>emptyMap());
        add("scribble", new Scribble(), Collections.<String, String>emptyMap());
        add("eventProxy", new ISCEventProxy(), proxyParameters);
        frame.setSize(600, 200);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                stop();
            }
        });
    }

    private void add(String name, Applet applet, Map<String, String> parameters) {
        // This is a copy, so the caller's map is left alone. name is put last and overrides any
        // name passed in.
        final Map<String, String> all = new HashMap<>(parameters);
        all.put("name", name);
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String parameter) { return all.get(parameter); }
            // Every applet gets this host as its context, so getApplets also lists the asking
            // applet itself.
            public AppletContext getAppletContext() { return AppletHost.this; }
            public void appletResize(int width, int height) {}
        });
        applets.put(name, applet);
        frame.add(applet);
    }

    // shows the page and starts its applets, as a browser does
    public void start() {
        frame.setVisible(true);
        // Every applet is initialised before any of them starts.
        for (Applet applet : applets.values()) applet.init();
        for (Applet applet : applets.values()) applet.start();
    }

    public void stop() {
        // Each applet is stopped and destroyed before the next, in insertion order.
        for (Applet applet : applets.values()) {
            applet.stop();
            applet.destroy();
        }
        frame.dispose();
    }

    public Applet getApplet(String name) { return applets.get(name); }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(applets.values()); }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public void showDocument(URL url) {}
    public void showDocument(URL url, String target) {}
    public void showStatus(String status) { System.out.println(status); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }

    public static void main(String[] args) {
        Map<String, String> parameters = new HashMap<>();
        for (String arg : args) {
            // For example, debug=true gives debug → true and a=b=c gives a → b=c. An argument with
            // no = or starting with = is ignored.
            int equals = arg.indexOf('=');
            if (equals > 0) parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
        new AppletHost(parameters).start();
    }
}
