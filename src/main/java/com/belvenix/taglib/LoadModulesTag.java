package com.belvenix.taglib;

import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 *
 * Loads the specified list of included modules in an expected load order.
 * If the HttpRequest has already included the module, we don't re-include it -
 * this allows multiple modules tags to be used on a page and for them to not over-serve
 * the same modules.
 * 
 * The order in which files should be sent down the wire is determined using the
 * isc.moduleLoadOrder list.  Dependencies are resolved using isc.module.dependencies, so the
 * actual set of modules included may be larger than what is listed on the tag or in the
 * isc.defaultModules configuration. The includeModules parameter appends a number
 * of modules to that set - this will respect the same ordering rules.
 * 
 * Modules are loaded from modulesDir ("system/modules/" by default).
 *
 * @see LoadISCTag for a tag that loads both modules and a skin.
 */
public class LoadModulesTag extends LoadTag {

    /** Cache of resolved module lists, keyed by the 'modules' and 'includeModules' values.
     */
    private static HashMap moduleCache = new HashMap(); 
    
    /** The modules to load.  You can declare multiple modules by
     * separating them with commas or whitespace */
    public String modules;
    /**
     * Extra modules added to 'modules' or to the isc.defaultModules fallback.
     */
    public String includeModules;
    public String modulesDir;
    
    public LoadModulesTag() {
        initFields();
    }
    
    private final void initFields() {
        this.modules = null;
        this.includeModules = null;
        // Relative to the isomorphic URI; a trailing slash is expected because file names are
        // appended directly.
        this.modulesDir = "system/modules/";
    }

    @Override
    public int doStartTag() throws JspException {
        init();

        try {
            outputModules(pageContext, false);
            return SKIP_BODY;
        } catch(Throwable e) { 
            log.error("Exception while attempting to process a loadModules tag.", e);
            throw new JspException(DataTools.getStackTrace(e));
        }
    }


    public void setModules(String modules) {
        this.modules = modules;
    }

    public String getModules() {
        return this.modules;
    }

    public void setIncludeModules(String includeModules) {
        this.includeModules = includeModules;
    }

    public String getIncludeModules() {
        return this.includeModules;
    }

    public void setModulesDir(String modulesDir) {
        this.modulesDir = modulesDir;
    }

    public String getModulesDir() {
        return this.modulesDir;
    }
    
    
    @SuppressWarnings("unchecked")
    public void outputModules(PageContext pageContext, boolean isLoadISC)
        throws Exception 
    {
        Writer out = pageContext.getOut();
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        String isomorphicURI = getIsomorphicURI();
        
        String suffix = getSuffix();
        
        String modulesDir = getModulesDir();
        
        // Normalizes the suffix to "" or "_x", e.g. "min" becomes "_min".
        suffix = (suffix == null ? "" :
              (suffix.startsWith("_") ? suffix : "_" + suffix));
                
        // Resolve dependencies to have a complete list of modules (plus dependencies) to load
        List moduleList = getModuleList(modules, includeModules, pageContext);

        // Only the exact string "true" turns on defer or cacheOnly.
        boolean defer = "true".equals(getDefer());
        boolean cacheOnly = "true".equals(getCacheOnly());
        
        if (defer || cacheOnly) {
            String onload = getOnload();
            
            for (Iterator i = moduleList.iterator(); i.hasNext();) {
                String module = (String)i.next();
                // History is taken out of the FileLoader list and written as a plain script tag.
                if ( (defer) && module.equals("History")) {
                    i.remove();
                    // History is not deferred - it is written as a plain script tag
                    out.write("<SCRIPT SRC=" +addVersion(
                                               isomorphicURI + modulesDir+"ISC_History" + suffix + ".js")+"></SCRIPT>"
                                               );
                } else if (module.equals("FileLoader")) {
                    // FileLoader is taken out of the list because the FileLoader itself is what
                    // loads the rest.
                    i.remove();
                }
            }
            
            // If nothing is left after the removals, no FileLoader call is written.
            if (moduleList.size() > 0) {
                out.write("<SCRIPT>");
                out.write("isc.FileLoader.modulesDir = '"+modulesDir+"';");
                out.write("isc.FileLoader." + ((cacheOnly) ? "cacheModules" : "loadModules") + '(' +
                    JSTranslater.instance().toJS(moduleList));

                // Read before the onload argument is written; the list is not empty here.
                String lastModule = (String) moduleList.get(moduleList.size() - 1);
                // The onload callback is passed only for cacheOnly calls from loadModules, never
                // from loadISC.
                if (onload != null && !isLoadISC && cacheOnly) {
                    out.write(", \"" + onload + '"');
                }
                // isc._lastModule is set to the last module in the requested list, even though the
                // call loads them asynchronously.
                out.write(");isc._lastModule='" + lastModule + "';");

                out.write("</SCRIPT>");
            }
        } else {
            for (Iterator i = moduleList.iterator(); i.hasNext();) {
                String module = (String)i.next();
                out.write("<SCRIPT SRC=" +
                              addVersion(
                                             isomorphicURI + modulesDir + "ISC_" +
                                                 module + suffix + ".js")
                              +"></SCRIPT><SCRIPT>isc._lastModule='"
                              +module+"';</SCRIPT>\n"
                              );
                // Caching is disabled after FileLoader loads only if the config asks and the
                // request has not set enableFileLoaderCaching.
                if (module.equals("FileLoader") && 
                    config.getBoolean("FileLoader.disableCaching", false) && 
                    (pageContext.getRequest().getAttribute("enableFileLoaderCaching") == null))
                {
                    out.write("<SCRIPT>isc.FileLoader.disableCaching=true;</SCRIPT>");
                }
            }
        }
        // Cache-only modules are not recorded, so a later tag still loads them.
        if (!cacheOnly) {
            // List of loaded modules is maintained on the request.
            // It is only updated for non-cacheOnly loads.
            List loadedModules = (List)pageContext.getRequest().getAttribute("_isc_loadedModules");
            if (loadedModules == null) {
                loadedModules = new ArrayList();
                pageContext.getRequest().setAttribute("_isc_loadedModules", loadedModules);
            }
            // The list is appended, so later tags on the same request leave these modules out.
            loadedModules.addAll(moduleList);
        }
    }


    /** Given a 'modules' and a 'includeModules' list, creates a complete list of required modules
     *  to load.  Dependenices and correct loading order are respected.
     * <p>
     * Also removes any modules already recorded as loaded on the current request.
     * Results are cached by the 'modules' and 'includeModules' values.
     * 
     * @param modules - list of modules to load, as defined by the tag
     * @param includeModules - additional modules to load
     * @param pageContext - current page context
     * @return (List of String) - list of modules to load in the correct order.
     * @throws Exception
     */
    public List getModuleList(String modules, String includeModules,
                             PageContext pageContext) throws Exception {
        // The key joins both strings with "null" for absent values, e.g. "nullHistory". It ignores
        // which modules the request already loaded, so a cached list can include already-loaded
        // modules or miss ones needed on a fresh request.
        List moduleList = (List)moduleCache.get("" + modules + includeModules);
        if (moduleList != null) return moduleList;
        moduleList = new ArrayList();
        
        // With no 'modules' given, the configured default list is used.
        if (modules == null) modules = config.getString("isc.defaultModules", null);
        if (modules != null) {
            // Tokens are split on spaces, tabs and commas; empty tokens are never produced.
            StringTokenizer st = new StringTokenizer(modules.toString().trim(), " \t,");
            
            while (st.hasMoreTokens()) {
                String module = getCanonicalModuleName(st.nextToken().toString().trim());
                moduleList.add(module);
            }
        }
        if (includeModules != null) {
            StringTokenizer st = new StringTokenizer(includeModules.toString().trim(), " \t,");

            while (st.hasMoreTokens()) {
                String module = getCanonicalModuleName(st.nextToken().toString().trim());
                moduleList.add(module);
            }
        }
        
        // resolve dependencies of the modules list
        Map dependencyMap = config.getSubtree("isc.module.dependencies");
        // Adds each module's configured dependencies to the list.
        moduleList = DataTools.resolveDependencyTree(moduleList, dependencyMap);
        
        // remove modules that have already been loaded
        List loadedModules = (List)pageContext.getRequest().getAttribute("_isc_loadedModules");
        if (loadedModules == null) {
            loadedModules = new ArrayList();
        }
        // Drops modules already recorded as loaded on this request.
        moduleList = DataTools.setDisjunction (moduleList, loadedModules);
        
        // order the resulting list according to the explicit order in isc.moduleLoadOrder
        final List moduleOrder = config.getList("isc.moduleLoadOrder",
                new ArrayList());
        // Modules absent from isc.moduleLoadOrder end up last, as the warning below says.
        List orderedModulesList = DataTools.sortByExplicitOrder(moduleList, moduleOrder); 

        // warn about modules that are on the resulting list but not included on the explicit
        // load order
        List modulesNotPresent = DataTools.setIntersection(
                    moduleList,
                    DataTools.setDisjunction(moduleList, moduleOrder)
                );
        
        if (modulesNotPresent.size() > 0) {
            log.warn("isc.moduleLoadOrder does not include user-selected modules: "+ 
                    modulesNotPresent.toString() +
                    " - placing these modules last in the load order.");
        }
        
        // Reads take no lock; writes lock only the put.
        synchronized (moduleCache) {
            moduleCache.put("" + modules + includeModules, orderedModulesList); 
        }
        return orderedModulesList;
    }
    
    /**
     * Accepts a module name and returns the canonical form of the module name without the "ISC_"
     * prefix and without a trailing ".js" extension.  This allows you to use ISC_DataBinding.js,
     * DataBinding or ISC_DataBinding in a modules list and still get the same module.
     * 
     * @param module String name of the module to canonicalize.
     * @return String the canonical form of the module name
     */
    private final String getCanonicalModuleName(String module) {
        // "ISC_DataBinding.js" gives "DataBinding".
        if (module.startsWith("ISC_")) {
            module = module.substring(4);
        }
        if (module.endsWith(".js")) {
            module = module.substring(0,module.length()-3);
        }        
        return module;
    }

}
