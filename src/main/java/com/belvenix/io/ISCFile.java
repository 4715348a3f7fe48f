/*
 * Resolves a path string at construction to one of three backings, setting exactly one of file,
 * url or containerPath, and most instance methods branch on whichever is non-null. The static
 * helpers take webRoot-relative paths and read either the servlet container's resource listing or
 * the disk, depending on whether the global webRoot setting starts with the container prefix.
 * canonicalizePath normalises paths before they are joined or looked up, and list feeds ffind,
 * which recurses through isDirectory.
 */
package com.belvenix.io;

import com.belvenix.base.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * A file on disk, a resource inside the servlet container (a path under "__USE_CONTAINER__",
 * read through the ServletContext), or a URL (such as a jar: or http: resource).
 * The static list, ffind and isDirectory take paths relative to webRoot.
 */
public class ISCFile {

    public static final String CONTAINER_ROOT = "__USE_CONTAINER__";

    /**
     * Container-mode calls dereference this, so it must be assigned before them; only exists
     * checks it for null.
     */
    public static ServletContext servletContext;

    private String path;
    private File file;
    private URL url;
    private String containerPath;

    public ISCFile(String path) throws IOException {
        this.path = path;
        if (isContainerIOPath(path)) {
            // For example "__USE_CONTAINER__/img/a.png" becomes "/img/a.png".
            containerPath = canonicalizePath("/" + path.substring(CONTAINER_ROOT.length()));
        } else if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:/.*") && !path.startsWith("file:")) {
            url = new URL(path);
        } else {
            file = new File(path.startsWith("file:") ? path.substring(5) : path);
        }
    }

    //-- static ------------------------------------------------------------------------------

    public static boolean isContainerIOPath(String path) {
        return path != null && path.startsWith(CONTAINER_ROOT);
    }

    public static boolean inContainerIOMode() {
        Config config = Config.getGlobal();
        return config != null && isContainerIOPath(config.getString("webRoot"));
    }

    // forward slashes, no empty, "." or ".." segments; URLs are left as they are
    public static String canonicalizePath(String path) {
        // For example "a/./b/../c" gives "a/c", "\\dir\\f" gives "/dir/f", "/../x" gives "/x" and
        // "../x" stays "../x".
        if (path == null || path.indexOf("://") != -1) return path;
        path = path.replace('\\', '/');
        boolean absolute = path.startsWith("/");
        LinkedList segments = new LinkedList();
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() == 0 || part.equals(".")) continue;
            // A ".." pops the previous segment unless there is none or it is itself ".."; on an
            // absolute path a leading ".." is dropped, on a relative one it is kept.
            if (part.equals("..") && !segments.isEmpty() && !"..".equals(segments.getLast())) segments.removeLast();
            else if (!(part.equals("..") && absolute)) segments.add(part);
        }
        StringBuilder result = new StringBuilder(absolute ? "/" : "");
        for (Iterator i = segments.iterator(); i.hasNext(); ) {
            result.append(i.next());
            if (i.hasNext()) result.append('/');
        }
        // "/" comes back as "/", while an empty or all-"." relative path gives ".".
        return result.length() == 0 ? "." : result.toString();
    }

    private static File underWebRoot(String relativePath) {
        return new File(Config.getGlobal().getPath("webRoot") + "/" + relativePath);
    }

    public static boolean isDirectory(String relativePath) {
        if (inContainerIOMode()) {
            // The trailing slash asks for the folder's listing; null means the container has
            // nothing there.
            return servletContext.getResourcePaths(canonicalizePath("/" + relativePath) + "/") != null;
        }
        return underWebRoot(relativePath).isDirectory();
    }

    public static List list(String relativePath) {
        return list(relativePath, null);
    }

    // the webRoot-relative paths of the entries of a folder, whose names match regex when it is given
    public static List list(String relativePath, String regex) {
        String base = canonicalizePath("/" + relativePath);
        // The root becomes "" so joined entries read "/name" rather than "//name"; list("img")
        // gives entries such as "/img/a.png".
        if (base.equals("/")) base = "";
        List names = new ArrayList();
        if (inContainerIOMode()) {
            Set paths = servletContext.getResourcePaths(base + "/");
            if (paths != null) {
                for (Iterator i = paths.iterator(); i.hasNext(); ) {
                    String p = (String)i.next();
                    // The container lists subfolders with a trailing slash, which is cut before
                    // the name is taken.
                    if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
                    names.add(p.substring(p.lastIndexOf('/') + 1));
                }
            }
        } else {
            String[] entries = underWebRoot(base).list();
            // File.list is null when the path is no directory, which leaves the list empty.
            if (entries != null) names.addAll(Arrays.asList(entries));
        }
        List result = new ArrayList();
        Pattern pattern = regex == null ? null : Pattern.compile(regex);
        for (Iterator i = names.iterator(); i.hasNext(); ) {
            String name = (String)i.next();
            // The regex must match the whole entry name, not just part of it.
            if (pattern == null || pattern.matcher(name).matches()) result.add(base + "/" + name);
        }
        return result;
    }

    // the webRoot-relative paths of the files under a folder whose names match regex
    public static List ffind(String relativePath, boolean recursive, String regex) {
        List result = new ArrayList();
        // Precondition: regex must be non-null, since it is compiled here without a check.
        Pattern pattern = Pattern.compile(regex);
        for (Iterator i = list(relativePath).iterator(); i.hasNext(); ) {
            String p = (String)i.next();
            // Folders are only descended into when recursive, and never appear in the result
            // themselves.
            if (isDirectory(p)) {
                if (recursive) result.addAll(ffind(p, true, regex));
            } else if (pattern.matcher(p.substring(p.lastIndexOf('/') + 1)).matches()) {
                result.add(p);
            }
        }
        return result;
    }

    //-- instance ----------------------------------------------------------------------------

    public boolean exists() throws IOException {
        if (file != null) return file.exists();
        if (containerPath != null) return servletContext != null && servletContext.getResource(containerPath) != null;
        try {
            // A URL counts as existing only if a stream to it can be opened.
            url.openStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getCanonicalPath() throws IOException {
        if (file != null) return canonicalizePath(file.getCanonicalPath());
        // The container form puts the prefix back, so the result can be passed to the constructor
        // again.
        return containerPath != null ? CONTAINER_ROOT + containerPath : url.toString();
    }

    public InputStream getInputStream() throws IOException {
        if (file != null) return new FileInputStream(file);
        if (containerPath != null) {
            InputStream in = servletContext.getResourceAsStream(containerPath);
            // A missing container resource yields null from the ServletContext, which is turned
            // into an exception here.
            if (in == null) throw new IOException("No such resource in the container: " + containerPath);
            return in;
        }
        return url.openStream();
    }

    public Reader getReader() throws IOException {
        // Always decodes as UTF-8, whatever the content holds.
        return new InputStreamReader(getInputStream(), "UTF-8");
    }

    public String getName() {
        String p = canonicalizePath(path);
        // URLs pass through canonicalizePath unchanged, so their name is the text after the last
        // slash.
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public String getParent() {
        String p = canonicalizePath(path);
        int slash = p.lastIndexOf('/');
        // For example "a.txt" gives null, "/a.txt" gives "/" and "/x/a.txt" gives "/x".
        return slash == -1 ? null : (slash == 0 ? "/" : p.substring(0, slash));
    }

    public String getPath() {
        return path;
    }

    public long lastModified() throws IOException {
        if (file != null) return file.lastModified();
        URL resource = containerPath != null ? servletContext.getResource(containerPath) : url;
        // A container resource that is missing gives 0.
        if (resource == null) return 0;
        URLConnection connection = resource.openConnection();
        // URLConnection reports 0 when the time is unknown.
        return connection.getLastModified();
    }

    public long length() throws IOException {
        if (file != null) return file.length();
        URL resource = containerPath != null ? servletContext.getResource(containerPath) : url;
        // URLConnection reports -1 when the length is unknown; a missing container resource gives
        // 0.
        return resource == null ? 0 : resource.openConnection().getContentLengthLong();
    }
}
