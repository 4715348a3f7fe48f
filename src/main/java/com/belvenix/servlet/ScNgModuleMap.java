package com.belvenix.servlet;

import javax.servlet.ServletContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Resolves a page's requested {@code ISC_*} module set to the ordered list of ng bundle
 * files to load.
 *
 * <p>The map is read from a {@code .properties} file ({@code order}, {@code deps.<bundle>},
 * {@code module.<module>} and {@code blocking.<module>} keys).
 *
 * @see ScNgBootFilter
 */
public class ScNgModuleMap {

    private final List<String> order = new ArrayList<>();
    private final Map<String, List<String>> deps = new HashMap<>();
    private final Map<String, String> primary = new HashMap<>();
    private final Set<String> blocking = new HashSet<>();

    /** Loads the map from the servlet context (the war's own resources). */
    public static ScNgModuleMap load(ServletContext ctx, String path) throws IOException {
        InputStream in = ctx.getResourceAsStream(path);
        // A missing map is reported as FileNotFoundException, which is an IOException, so the
        // filter's init catch turns it into classic serving.
        if (in == null) throw new FileNotFoundException(
                "sc-ng module map not found at " + path + " \u2014 the ng bundles have probably not been deployed.");
        try {
            Properties p = new Properties();
            p.load(new InputStreamReader(in, "UTF-8"));
            return new ScNgModuleMap(p);
        } finally {
            try { in.close(); } catch (IOException e) {}
        }
    }

    ScNgModuleMap(Properties p) {
        // The order key lists bundle names. Blank entries from stray commas are dropped by split.
        for (String b : split(p.getProperty("order", ""))) order.add(b);
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("deps.")) {
                deps.put(key.substring(5), split(p.getProperty(key)));
            } else if (key.startsWith("module.")) {
                String v = p.getProperty(key);
                // A module key with an empty value is not recorded as primary. Such a module is
                // still recorded as known.
                if (v != null && v.length() > 0) primary.put(key.substring(7), v);
                else knownButEmpty.add(key.substring(7));
            } else if (key.startsWith("blocking.")) {
                // Only the key matters for blocking; its value is ignored.
                blocking.add(key.substring(9));
            }
        }
    }

    private static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) return out;
        for (String s : csv.split(",")) {
            s = s.trim();
            if (s.length() > 0) out.add(s);
        }
        return out;
    }

    /** True if the map knows this module. */
    public boolean isKnown(String iscModule) {
        return primary.containsKey(iscModule) || blocking.contains(iscModule) || knownButEmpty.contains(iscModule);
    }

    private final Set<String> knownButEmpty = new HashSet<>();

    /** Result of resolving a page's module set to bundle files.
     *
     * <ul>
     *   <li>{@link #uncovered} - blocking modules that have no bundle.
     *   <li>{@link #unavailable} - modules the map has no bundle for and that are not
     *       blocking; they are skipped.
     *   <li>{@link #bundles} - the bundles to load, in load order.
     * </ul> */
    public static class Resolution {
        public final List<String> bundles = new ArrayList<>();
        public final List<String> uncovered = new ArrayList<>();
        public final List<String> unavailable = new ArrayList<>();
    }

    /** Expands the requested modules to their bundle closure, honouring declared deps.
     * vui-core (and vui-tools in test mode) is added whenever any bundle is needed. */
    public Resolution resolve(List<String> iscModules, boolean testMode) {
        Resolution r = new Resolution();
        Set<String> bundles = new LinkedHashSet<>();

        for (String name : iscModules) {
            // A module listed as blocking that also has a bundle is treated as covered and loaded
            // normally.
            if (blocking.contains(name) && !primary.containsKey(name)) {
                // a blocking module without a bundle: the page cannot run on ng
                r.uncovered.add(name);
                continue;
            }
            String b = primary.get(name);
            if (b == null) {
                r.unavailable.add(name);
                continue;
            }
            bundles.add(b);
        }

        // If none of the modules maps to a bundle, nothing is returned to load, and vui-core is
        // not added either.
        if (bundles.isEmpty()) return r;
        bundles.add("vui-core");
        if (testMode) bundles.add("vui-tools");

        // expand declared dependencies
        boolean grew = true;
        // The loop runs to a fixed point so that transitive deps are pulled in. It ends even on
        // cyclic deps, because a bundle is only ever added once.
        while (grew) {
            grew = false;
            // The loop walks a copy because the set is extended while it is being iterated.
            for (String b : new ArrayList<>(bundles)) {
                List<String> d = deps.get(b);
                if (d == null) continue;
                for (String x : d) if (bundles.add(x)) grew = true;
            }
        }

        // emit in the map's declared order, then anything not in `order`
        for (String b : order) if (bundles.contains(b)) r.bundles.add(b);
        // Bundles missing from order keep the order they were added: modules first, then vui-core
        // and vui-tools, then deps in discovery order.
        for (String b : bundles) if (!r.bundles.contains(b)) r.bundles.add(b);
        return r;
    }
}
