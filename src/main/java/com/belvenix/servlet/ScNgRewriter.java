package com.belvenix.servlet;

import javax.servlet.http.HttpServletRequest;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites one classic Dashboards &amp; Tools page into a vui_framework page.
 *
 * <p>Every transformation is made to the buffered response; the page itself is not
 * changed.  A page that is not eligible is returned exactly as written.
 *
 * <ul>
 *   <li>the {@code ISC_*.js} load block is replaced in place with the boot module;
 *   <li>inline scripts naming {@code ISC_*.js} files stay in place with their
 *       {@code document.write} calls turned into no-ops;
 *   <li>the page's own skin load is removed and the skin is selected via an importmap;
 *   <li>scripts after the boot are deferred, inline ones by moving them to separate
 *       files served next to the page.
 * </ul>
 *
 * <p>A page is not eligible when one of its modules is blocking and has no ng bundle.
 *
 * @see ScNgModuleMap
 * @see ScNgBootFilter
 */
public class ScNgRewriter {

    /** {@code <script src=...ISC_Grid.js>}, any attribute order/quoting. */
    private static final Pattern ISC_TAG = Pattern.compile(
            "<script\\b[^>]*\\bsrc\\s*=\\s*[\"']?[^\"'>]*?/(ISC_[A-Za-z0-9_]+)\\.js[^\"'>]*[\"']?[^>]*>\\s*</script\\s*>",
            Pattern.CASE_INSENSITIVE);

    /** {@code <script src=...skins/<Skin>/load_skin.js>}. */
    private static final Pattern SKIN_TAG = Pattern.compile(
            "<script\\b[^>]*\\bsrc\\s*=\\s*[\"']?[^\"'>]*?/skins/([^/\"'>]+)/load_skin\\.js[^\"'>]*[\"']?[^>]*>\\s*</script\\s*>",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern SCRIPT = Pattern.compile(
            "<script\\b([^>]*)>([\\s\\S]*?)</script\\s*>", Pattern.CASE_INSENSITIVE);

    private static final Pattern ISC_IN_SOURCE = Pattern.compile(
            "\\b(ISC_[A-Za-z0-9_]+)\\.js\\b");
    private static final Pattern SKIN_IN_SOURCE = Pattern.compile(
            "skins/([A-Za-z0-9_.-]+)/load_skin\\.js");
    /** {@code get("<param>") || "<skin>"} - a skin read from a request parameter, with a
     * fallback. */
    private static final Pattern SKIN_PARAM = Pattern.compile(
            "\\bget\\(\\s*[\"']([^\"']+)[\"']\\s*\\)\\s*\\|\\|\\s*[\"']([^\"']+)[\"']");

    private static final SecureRandom RANDOM = new SecureRandom();

    private final ScNgModuleMap map;
    private final String ngRoot;
    private final String defaultSkin;

    /** URL of vui.js, under the bundle root. */
    private String vuiUrl() {
        return bundleRoot() + "/src/vui.js";
    }

    /** Where the ESM modules ({@code vui-core.js} and friends) are served from. Defaults to
     * {@code ngRoot}. */
    private String bundleRoot() {
        return bundleRoot != null ? bundleRoot : ngRoot;
    }

    private String bundleRoot;

    /** @param ngRoot base URL of the ng tree, e.g. {@code "/isomorphic/ng"} */
    public ScNgRewriter(ScNgModuleMap map, String ngRoot, String defaultSkin) {
        this.map = map;
        this.ngRoot = ngRoot;
        this.defaultSkin = defaultSkin;
    }

    public void setBundleRoot(String v) {
        this.bundleRoot = v;
    }

    public static class Result {
        public String html;
        /** False if the page has to be served classic. */
        public boolean eligible = true;
        public String note = "";
        public String skin;
        public List<String> bundles = new ArrayList<>();
        /** {@code sc-ng-<page>-<random>-inline-<n>.js} -> the .js to serve for it. */
        public Map<String, String> inlineScripts = new LinkedHashMap<>();
    }

    public Result rewrite(String html, HttpServletRequest request) {
        Result result = new Result();

        List<String> modules = new ArrayList<>();
        boolean hasTags = false;
        Matcher m = ISC_TAG.matcher(html);
        while (m.find()) {
            hasTags = true;
            addUnique(modules, m.group(1));
        }

        // inline scripts naming ISC_*.js files - their modules count too, and they stay in place
        List<String> loaderScripts = new ArrayList<>();
        Matcher sm = SCRIPT.matcher(html);
        while (sm.find()) {
            // Scripts with a src were already counted by ISC_TAG, so only inline bodies are
            // scanned here.
            if (hasAttr(sm.group(1), "src")) continue;
            Matcher im = ISC_IN_SOURCE.matcher(sm.group(2));
            boolean found = false;
            while (im.find()) {
                found = true;
                addUnique(modules, im.group(1));
            }
            if (found) loaderScripts.add(sm.group(0));
        }

        // The page is marked eligible but returned unchanged. The filter still serves this
        // unchanged HTML as the ng response, with the no-store header.
        if (modules.isEmpty()) {
            // nothing to rewrite - the page requests no ISC_* module
            result.html = html;
            result.eligible = true;
            result.note = "no ISC_* modules requested";
            return result;
        }

        boolean testMode = request.getParameter("autotest") != null;
        ScNgModuleMap.Resolution res = map.resolve(modules, testMode);
        if (!res.uncovered.isEmpty()) {
            result.eligible = false;
            result.note = "no ng coverage for " + res.uncovered;
            result.html = html;
            return result;
        }
        result.bundles = res.bundles;

        Skin skin = resolveSkin(html, request);
        result.skin = skin.name;

        String out = html;

        // drop the page's own skin load, the boot applies the skin via the importmap
        if (skin.fromTag) {
            // Only the first skin tag is removed, which matches the single tag that resolveSkin
            // read the name from.
            out = SKIN_TAG.matcher(out).replaceFirst("");
        } else if (skin.fromScript) {
            out = removeScriptContaining(out, "load_skin.js");
        }

        // replace the load block in place
        String boot = renderBoot(res.bundles, skin.name, modules);
        if (hasTags) {
            Matcher tm = ISC_TAG.matcher(out);
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            while (tm.find()) {
                // The first tag in the block becomes the boot and the later ISC tags are deleted.
                // quoteReplacement keeps the $ and \ characters in the boot literal.
                tm.appendReplacement(sb, first ? Matcher.quoteReplacement(boot) : "");
                first = false;
            }
            tm.appendTail(sb);
            out = sb.toString();
        }

        // loader scripts stay where they are, but their document.write calls become
        // no-ops; without a load block the first one carries the boot
        for (String loader : loaderScripts) {
            String neutralised = neutraliseWrites(loader);
            // String.replace changes every identical copy of the loader. After the first loader
            // hasTags is true, so later loaders are only neutralised and the boot is inserted only
            // once.
            out = out.replace(loader, hasTags ? neutralised : neutralised + "\n" + boot);
            hasTags = true;
        }

        // define the no-op the neutralised loaders call
        if (!loaderScripts.isEmpty()) {
            out = insertAfterHeadOpen(out, "\n<script>function __scNoop(){}</script>");
        }

        // scripts after the boot must run after it: external ones get defer, inline ones
        // are moved out to deferred files
        int bootIndex = out.indexOf(boot);
        // If the boot text is not found, every script is treated as coming after it.
        if (bootIndex < 0) bootIndex = 0;
        StringBuilder sb = new StringBuilder();
        int cursor = 0;
        int counter = 0;
        String runToken = null;
        Matcher s2 = SCRIPT.matcher(out);
        while (s2.find()) {
            if (s2.start() < bootIndex) continue; // before the boot - left as it is
            String attrs = s2.group(1);
            String body = s2.group(2);
            // module scripts are already deferred; the import map must not move (an import
            // map after a module script is ignored) and the shim must run before the boot
            if (attrs.matches("(?s).*\\btype\\s*=\\s*[\"']?(module|importmap).*")
                    || attrs.contains("document-write-shim")) continue;

            sb.append(out, cursor, s2.start());
            cursor = s2.end();

            String src = getAttr(attrs, "src");
            if (src != null) {
                // keep it, deferred
                sb.append(attrs.matches("(?s).*\\bdefer\\b.*")
                        ? s2.group(0) : "<script" + attrs + " defer></script>");
                continue;
            }
            if (body.trim().length() == 0) {
                // empty inline script: leave it
                sb.append(s2.group(0));
                continue;
            }
            // The token is built once per rewrite, so all of a page's inline files share it and
            // are numbered 1, 2, 3 and so on in document order.
            if (runToken == null) runToken = pageToken(request) + "-" + randomToken();
            counter++;
            String name = "sc-ng-" + runToken + "-inline-" + counter + ".js";
            result.inlineScripts.put(name, rewriteDocumentWrite(body));
            // The "./" form resolves against the page's directory. This is the dir + name key
            // under which the filter caches the file.
            sb.append("<script defer src=\"./").append(name).append("\"></script>");
        }
        sb.append(out.substring(cursor));
        out = sb.toString();

        result.html = out;
        return result;
    }

    private static class Skin {
        String name;
        boolean fromTag;
        boolean fromScript;
    }

    private Skin resolveSkin(String html, HttpServletRequest request) {
        Skin s = new Skin();
        Matcher t = SKIN_TAG.matcher(html);
        if (t.find()) {
            s.name = t.group(1);
            s.fromTag = true;
            return s;
        }
        Matcher sm = SCRIPT.matcher(html);
        while (sm.find()) {
            if (hasAttr(sm.group(1), "src")) continue;
            String body = sm.group(2);
            if (body.indexOf("load_skin.js") < 0) continue;
            s.fromScript = true;
            // a request parameter wins over the script's default; it is written into the
            // page, so only plain skin names are accepted
            Matcher pm = SKIN_PARAM.matcher(body);
            if (pm.find()) {
                String requested = request.getParameter(pm.group(1));
                // The parameter value goes into HTML and JS unescaped, so anything outside
                // [A-Za-z0-9_.-] falls back to the script's default skin.
                s.name = (requested != null && requested.matches("[A-Za-z0-9_.-]+")) ? requested : pm.group(2);
                return s;
            }
            Matcher lm = SKIN_IN_SOURCE.matcher(body);
            if (lm.find()) {
                s.name = lm.group(1);
                return s;
            }
        }
        // The default skin is used only when no skin tag exists and no inline loader yields a
        // name. In that case neither fromTag nor fromScript is set, so nothing is removed.
        s.name = defaultSkin;
        return s;
    }

    private String renderBoot(List<String> bundles, String skin, List<String> modules) {
        StringBuilder b = new StringBuilder();
        // The skin name is written straight into URLs and JS strings. Names from a parameter are
        // restricted in resolveSkin, but names taken from the page are not.
        b.append("<link rel=\"stylesheet\" href=\"/isomorphic/skins/").append(skin).append("/skin_styles.css\">\n");
        b.append("<script type=\"importmap\">\n")
         .append("{ \"imports\": { \"@vui-skin\": \"").append(ngRoot).append("/skins/").append(skin)
         .append("/index.js\" } }\n</script>\n");
        // the document.write shim loads before the boot module
        b.append("<script src=\"").append(ngRoot).append("/document-write-shim.js\"></script>\n");
        b.append("<script type=\"module\">\n");
        b.append("    // ng boot - replaces the page's ISC_*.js block. Runs before every\n");
        b.append("    // deferred page script, so isc is populated and the skin applied by\n");
        b.append("    // the time the page's own code runs.\n");
        for (String bundle : bundles) {
            b.append("    import \"").append(bundleRoot()).append("/").append(bundle).append(".js\";\n");
        }
        b.append("    import { finalizeSkin } from '@vui-skin';\n");
        b.append("    import vui from \"").append(vuiUrl()).append("\";\n");
        b.append("    finalizeSkin();\n");
        b.append("    // Carry over anything the page set on `isc` BEFORE the boot ran: plain\n");
        b.append("    // inline scripts execute during parsing, and shared/jsp/testHeader.jsp\n");
        b.append("    // (which wraps every .test file) does `var isc = {}; isc.isReifySDK = true;`.\n");
        b.append("    // Class.js reads that flag, so replacing the binding outright would turn\n");
        b.append("    // every Dashboards & Tools class into a licensing error under ng only.\n");
        b.append("    const _pre = window.isc;\n");
        b.append("    if (_pre && _pre !== vui && typeof _pre === \"object\") Object.assign(vui, _pre);\n");
        b.append("    window.vui = vui;\n");
        b.append("    window.isc = vui;\n");
        b.append("    vui.Page.setSkinDir(\"/isomorphic/skins/").append(skin).append("/\");\n");
        b.append("    vui.currentSkin = (vui.currentSkin && vui.currentSkin.name === \"")
         .append(skin).append("\") ? vui.currentSkin : { name: \"").append(skin).append("\" };\n");
        // when vui.AutoTest is loaded, call apply<Module>Methods() for each requested module
        b.append("    if (vui.AutoTest) {\n");
        b.append("        for (const _m of [");
        for (int i = 0; i < modules.size(); i++) {
            String name = modules.get(i);
            // The ISC_ prefix is removed, so "ISC_Grid" gives applyGridMethods.
            if (name.startsWith("ISC_")) name = name.substring(4);
            if (i > 0) b.append(", ");
            b.append('"').append(name).append('"');
        }
        b.append("]) {\n");
        b.append("            const _fn = vui.AutoTest[\"apply\" + _m + \"Methods\"];\n");
        b.append("            if (_fn) _fn.call(vui.AutoTest);\n");
        b.append("        }\n");
        b.append("    }\n");
        b.append("</script>");
        return b.toString();
    }

    /**
     * Body of a split-out inline script: {@code document.write}/{@code writeln} calls go to
     * {@code __scWrite}, an escaped {@code <\/} is unescaped, a leading newline is dropped
     * and trailing whitespace becomes a single newline.
     */
    private static String rewriteDocumentWrite(String body) {
        String s = body.replaceAll("\\bdocument\\s*\\.\\s*writeln\\s*\\(", "__scWrite(")
                       .replaceAll("\\bdocument\\s*\\.\\s*write\\s*\\(", "__scWrite(")
                       // the body now lives in its own file, so </ no longer needs escaping
                       .replace("<\\/", "</");
        // Any run of trailing whitespace, including none, becomes exactly one newline.
        return s.replaceAll("^\\n", "").replaceAll("\\s*$", "\n");
    }

    /**
     * Turns the {@code document.write}/{@code writeln} calls in a script tag into calls to
     * the no-op {@code __scNoop}.
     */
    private static String neutraliseWrites(String scriptTag) {
        // Only the call target changes, so the arguments are still evaluated before being passed
        // to the no-op.
        return scriptTag.replaceAll("\\bdocument\\s*\\.\\s*writeln\\s*\\(", "__scNoop(")
                        .replaceAll("\\bdocument\\s*\\.\\s*write\\s*\\(", "__scNoop(");
    }

    private static String removeScriptContaining(String html, String needle) {
        Matcher m = SCRIPT.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // loader scripts stay in place; their document.write calls are neutralised instead
            boolean drop = !hasAttr(m.group(1), "src") && m.group(2).indexOf(needle) >= 0
                    && !ISC_IN_SOURCE.matcher(m.group(2)).find();
            m.appendReplacement(sb, drop ? "" : Matcher.quoteReplacement(m.group(0)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String insertAfterHeadOpen(String html, String insert) {
        Matcher h = Pattern.compile("<head\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        // Without a head tag the insert goes at the very start, which still places it before the
        // loaders that call it.
        if (!h.find()) return insert + html;
        return html.substring(0, h.end()) + insert + html.substring(h.end());
    }

    /** A stable per-page token for the split-out script names (no query string). */
    private static String pageToken(HttpServletRequest request) {
        String uri = request.getRequestURI();
        int q = uri.indexOf('?');
        if (q >= 0) uri = uri.substring(0, q);
        String base = uri.substring(uri.lastIndexOf('/') + 1);
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.length() > 48) base = base.substring(0, 48);
        // the directory disambiguates pages that share a name
        return base + "-" + Integer.toHexString(uri.hashCode() & 0x7fffffff);
    }

    /** A random per-rewrite token, so each rewritten page gets its own script names. */
    private static String randomToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder t = new StringBuilder(32);
        // The 16 random bytes give 32 lowercase hex characters.
        for (byte b : bytes) t.append(String.format("%02x", b & 0xff));
        return t.toString();
    }

    private static boolean hasAttr(String attrs, String name) {
        // The name is matched as a word followed by '='. This means "data-src=" also counts as a
        // src attribute, because '-' is a word boundary.
        return Pattern.compile("\\b" + name + "\\s*=", Pattern.CASE_INSENSITIVE).matcher(attrs).find();
    }

    private static String getAttr(String attrs, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
                Pattern.CASE_INSENSITIVE).matcher(attrs);
        if (!m.find()) return null;
        // The groups are tried in order: double-quoted, single-quoted, then unquoted. An empty
        // quoted value returns "" rather than null.
        for (int i = 2; i <= 4; i++) if (m.group(i) != null) return m.group(i);
        return null;
    }

    private static void addUnique(List<String> list, String v) {
        if (!list.contains(v)) list.add(v);
    }
}
