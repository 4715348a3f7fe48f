package com.belvenix.taglib;

import com.belvenix.util.DataTools;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;

/**
 * JSP tag to load a SmartClient skin. You can specify either a 'skin' name or a 'skinDir' -
 * the skinDir allows a skin to be loaded from a directory other than the default
 * skins/&lt;skin&gt;/ location.
 * 
 * If no skin is defined, standard is used.
 * 
 * See also the loadISC tag which will both load a skin and the modules.
 */
public class LoadSkinTag extends LoadTag {
    /**
     * The skin you want to load. If skin and skinDir are both null, 'standard' is assumed.
     */
    public String skin;

    /**
     * Allows you to define the skin directory instead of a skin name; load_skin.js is loaded
     * from this directory.  Only one of 'skin' and 'skinDir' may be set.
     */
    public String skinDir;

    public LoadSkinTag() {
        initFields();
    }

    @Override
    public int doStartTag() throws JspException {
        init();

        try {
            Writer out = pageContext.getOut();
            outputSkin(out, this.skin, this.skinDir, this);
            return SKIP_BODY;
        } catch (Throwable e) {
            log.error("Exception while attempting to process a loadSkin tag.", e);
            throw new JspException(DataTools.getStackTrace(e));
        }
    }

    static public void outputSkin(Writer out, String skin, String skinDir, LoadTag tag)
            throws IOException {
        String isomorphicURI = tag.getIsomorphicURI();
        boolean cacheOnly = "true".equals(tag.getCacheOnly());
        boolean defer = "true".equals(tag.getDefer());
        // Setting both is an error, raised before any output.
        if ((skinDir != null) && (skin != null)) {
            // check for mistaken both defined
            throw new IOException("can only specify one of 'skin' or 'skinDir'");
        }

        String skinName = "standard";
        if (skin != null) {
            skinName = skin;
            // Cuts at the first ".js", so "Enterprise.js" gives "Enterprise".
            if (skinName.indexOf(".js") != -1)
                skinName = skinName.substring(0, skinName.indexOf(".js"));
        }

        boolean useSkinDir = false;

        if (skinDir == null) {
            // With no skinDir, the default path is isomorphicURI + "skins/<name>/".
            skinDir = isomorphicURI + "skins/" + skinName + '/';
        } else {
            // useSkinDir makes the FileLoader get the directory path instead of the skin name.
            useSkinDir = true;
        }

        // Make sure the skinDir has a trailing slash so we don't just use a prefix for the directory
        if (!skinDir.endsWith("/"))
            skinDir = skinDir + '/';

        String skinJSFile = tag.addVersion(skinDir + "load_skin.js");

        // Without cacheOnly or defer, a plain script tag loads the skin at once.
        if (!cacheOnly && !defer) {
            out.write("<SCRIPT SRC=" + skinJSFile + "></SCRIPT>\n");
        } else {
            out.write("<SCRIPT>");
            if (cacheOnly) {
                out.write("isc.FileLoader.cacheSkin('" + (useSkinDir ? skinDir : skinName) + '\'');
            } else {
                out.write("isc.FileLoader.loadSkin('" + (useSkinDir ? skinDir : skinName) + '\'');
            }

            String onload = tag.getOnload();
            // The onload value goes unescaped inside double quotes.
            if (onload != null)
                out.write(", \"" + onload + '"');
            out.write(");");

            out.write("</SCRIPT>");
        }
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public String getSkin() {
        return skin;
    }

    public void setSkinDir(String skinDir) {
        this.skinDir = skinDir;
    }

    public String getSkinDir() {
        return skinDir;
    }

    /**
     * Both start null, so the default "standard" skin is used.
     */
    private void initFields() {
        skin = null;
        skinDir = null;
    }
}
