/*
 * Writes the data sources found in the folders of the framework.datasources setting to the page as
 * JavaScript. doStartTag passes the page writer to loadFrameworkDataSources and skips the tag
 * body. Any failure is logged and rethrown as a JspException that carries the stack trace.
 */
package com.belvenix.taglib;

import com.belvenix.base.Config;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;

import java.io.File;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.jsp.JspException;

/**
 * JSP tag that writes the framework's own data sources (the definitions in the
 * framework.datasources folders, such as the schema of .ds.xml files) as JavaScript.
 */
public class LoadSystemSchemaTag extends BaseTag {

    public int doStartTag() throws JspException {
        init();
        try {
            loadFrameworkDataSources(pageContext.getOut());
            return SKIP_BODY;
        } catch (Throwable e) {
            log.error("Exception while attempting to process a loadSystemSchema tag.", e);
            throw new JspException(DataTools.getStackTrace(e));
        }
    }

    public static void loadFrameworkDataSources(Writer out) throws Exception {
        JSTranslater jsTrans = JSTranslater.get();
        for (Iterator i = Config.getGlobal().getCommaSeparatedList("framework.datasources").iterator(); i.hasNext(); ) {
            String[] files = new File(ISCFile.canonicalizePath((String)i.next())).list();
            // A folder that doesn't exist or can't be listed gives null and is skipped.
            if (files == null) continue;
            // Sorting fixes the output order, since File.list returns names in no set order.
            Arrays.sort(files);
            for (int f = 0; f < files.length; f++) {
                int suffix = files[f].indexOf(".ds.");
                // The ID is the file name up to ".ds.". A name without ".ds.", or one that starts
                // with it, is skipped.
                if (suffix < 1) continue;
                DataSource ds = DataSourceManager.getDataSource(files[f].substring(0, suffix));
                try {
                    if (ds != null) jsTrans.toJS(ds, out);
                } finally {
                    // Freeing in finally returns the data source even when the translation throws.
                    DataSourceManager.freeDataSource(ds);
                }
            }
        }
    }
}
