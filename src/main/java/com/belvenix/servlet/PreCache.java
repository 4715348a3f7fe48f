/*
 * Warms up a fixed list of DataSource definitions at servlet startup by fetching each one from
 * DataSourceManager and handing it straight back. A static flag, checked under the class lock,
 * lets only the first PreCache instance to be initialised do this work. The global config key
 * datasources.preCacheOnStartup, which defaults to true, can switch it off. Failures are logged as
 * warnings rather than thrown, so servlet initialisation still succeeds.
 */
package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.util.DataTools;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class PreCache extends BaseServlet {

    private static boolean started = false;

    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        synchronized(PreCache.class) {
            if (started) return;
            // The flag is set before the config check, so a disabled precache is not retried by
            // later instances either.
            started = true;
            
            Config iscConfig = Config.getGlobal();
            if (!iscConfig.getBoolean("datasources.preCacheOnStartup", true)) {
                log.info("Isomorphic PreCache disabled in config - not precaching.");
                return;
            }
            
            log.info("Isomorphic PreCache servlet loading");
            long start = System.currentTimeMillis();
            try {
                // An exception from any name ends the loop, so the names after it are not loaded,
                // yet the elapsed time is still logged.
                preLoadDataSources();
            } catch (Exception e) {
                log.warn("Problem during PreCache: " + DataTools.getStackTrace(e));
            }
            long end = System.currentTimeMillis();
            log.info("Isomorphic PreCache complete (" + (end-start) + "ms)");
        }
    }

    public void preLoadDataSources() throws Exception {        
        String[] dsNames = {
             "DataSource", "DataSourceField",
             "Validator",
             "ValueMap",
             "InstantDataApp",
             "IDAPage","IDAUserType","IDAOperation",
             "IDAComponent","ComponentButton",
             "Canvas", "Img", "Button", 
            "ListViewer", "ListViewerField",
            "DynamicForm", "FormItem",
            "DetailViewer", "DetailViewerField",
            "isomorphicXML"
        };
        for (int i=0; i<dsNames.length; i++) {
            String dsName = dsNames[i];
            log.debug("Preloading DataSource: " + dsName);
            // Only the side effects of loading each definition are wanted; the instance is freed
            // at once and not kept.
            DataSource ds = DataSourceManager.getDataSource(dsName);
            DataSourceManager.freeDataSource(ds);
        }
    }
}
