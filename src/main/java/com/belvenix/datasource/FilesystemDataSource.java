/*
 * Exposes a directory tree as a data source: execute maps fetch, update, remove and add requests
 * onto listing, renaming, deleting and creating files under the configured web root, and
 * executeDownload streams one file's bytes. Rename, delete, create and download each build a path
 * and pass it through checkInWebRoot before touching the disk. Fetch, add and sub-tree listing all
 * build their records through responseForFileList, which turns each path into a map of parentID,
 * name, path, size, lastModified, isFolder and mimeType. Loading the class fails unless
 * FilesystemDataSource.enabled is true in config.
 */
package com.belvenix.datasource;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.servlet.HttpProxyServlet;
import com.belvenix.util.DataTools;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A DataSource that performs file system operations.
 * 
 */
public class FilesystemDataSource extends BasicDataSource {

    private static Logger log = new Logger(FilesystemDataSource.class.getName());

    static {
        // don't allow filesystemDataSource to instantiate unless enabled in config
        if (!config.getBoolean("FilesystemDataSource.enabled", false)) {
            // An Error is used because a static initializer cannot throw checked exceptions; class
            // loading then fails, so no instance can be created, and a missing flag counts as
            // false.
            throw new Error("Attempt to instantiate FilesystemDataSource denied. Set " +
                            "FilesystemDataSource.enabled in config to turn it on");
        }
    }

    /**
     * Throws a plain Exception, aborting the calling operation, when isWithinDirectory reports the
     * file's path as lying outside webRoot.
     */
    private static void checkInWebRoot(File file, String webRoot) throws Exception {
        if (!HttpProxyServlet.isWithinDirectory(webRoot, file.getPath())) {
            throw new Exception("Path is outside the web root.");
        }
    }

    /**
     * Chooses the branch from the operation type, rejecting anything other than fetch, update,
     * remove or add; criteria identify an existing file while values carry new data.
     */
    public DSResponse execute(DSRequest req) throws Exception {
        String operationType = req.getOperationType();
        Map criteria = req.getCriteria();
        Map values = req.getValues();
        String webRoot = config.getPath("webRoot");

        if (isFetch(operationType)) {
            String path = (String)criteria.get("absolutePath");
            // absolutePath wins over parentID; if both are missing, path stays null.
            if (path == null) path = (String)criteria.get("parentID");

            boolean listSubTree = DataTools.getBoolean(criteria, "listSubTree");
            // Absent the key, paths are read as relative to the web root; the client must send
            // false explicitly to list a real filesystem path.
            boolean webrootOnly = true;
            if (criteria.containsKey("webrootOnly")) {
                webrootOnly = DataTools.getBoolean(criteria, "webrootOnly");
            }
            
            
            String regex = (String)criteria.get("fileFilter");
            // A missing filter becomes .*, which matches every name and lets the listing below
            // call the unfiltered ISCFile.list.
            if (regex == null) {
                regex = ".*";
            }
            log.debug("listing files at: " + path);
            
            if (listSubTree) {
                return listSubTree(req, path, regex);
            } else {
                List fileNames;
                if (webrootOnly) {
                    fileNames = regex.equals(".*") ? ISCFile.list(path) : ISCFile.list(path, regex);
                } else {
                    // Here path is used as given on the real filesystem, so it is checked against
                    // the web root before listing.
                    File dir = new File(path);
                    checkInWebRoot(dir, webRoot);
                    fileNames = new ArrayList();
                    File[] files = dir.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        // matches tests the whole name, so the filter .*\.js accepts app.js but
                        // not app.json; the full path is kept so getFileValues can read it.
                        if (files[i].getName().matches(regex)) fileNames.add(files[i].getPath());
                    }
                }
                return responseForFileList(fileNames, webrootOnly);
            }
            
        } else if (isUpdate(operationType)) {
            String path = (String)criteria.get("path");
            File file = new File(ISCFile.canonicalizePath(webRoot + "/" + path));
            String newName = (String)values.get("name");
            // the renamed file stays in the same directory
            String newPath = path.substring(0, path.lastIndexOf("/"));
            File newFile = new File(ISCFile.canonicalizePath(webRoot + "/" + newPath + "/" + newName));
            checkInWebRoot(file, webRoot);
            checkInWebRoot(newFile, webRoot);
            log.debug("file rename: " + file.getCanonicalPath() + " to: " + newFile.getCanonicalPath());
            // Refusing an existing target keeps the rename from replacing another file; a missing
            // source is skipped without error.
            if (newFile.exists()) {
                throw new Exception("File named '" + newName + "' already exists.");
            }
            if (file.exists()) file.renameTo(newFile);
            DSResponse dsResponse = new DSResponse(this);
            // No updated record is returned, so the response asks for the cache to be invalidated
            // instead.
            dsResponse.setInvalidateCache(true);
            return dsResponse;

            
        } else if (isRemove(operationType)) {
            String path = (String)criteria.get("path");
            File file = new File(ISCFile.canonicalizePath(webRoot + "/" + path));
            checkInWebRoot(file, webRoot);
            log.debug("file remove: " + file.getCanonicalPath());
            // Directories are removed with their contents, and a path that does not exist is not
            // treated as an error.
            if (file.exists()) DataTools.recursiveFileDelete(file);
            DSResponse dsResponse = new DSResponse(this);
            // The request values are echoed back as the removed record.
            dsResponse.setData(values);
            return dsResponse;

        } else if (isAdd(operationType)) {
            String path = (String)values.get("path");
            String name = (String)values.get("name");
            String fullPath = ISCFile.canonicalizePath(webRoot + "/" + path + "/" + name);
            File file = new File(fullPath);
            checkInWebRoot(file, webRoot);
            log.debug("add: " + file.getCanonicalPath());
            if (file.exists()) {
                throw new Exception("File named '" + name + "' already exists.");
                
            } else {
                // isFolder must be a Boolean; when it is absent or false an empty file is created,
                // while mkdirs also creates any missing parent folders.
                Boolean isFolder = (Boolean)values.get("isFolder");
                if (isFolder != null && isFolder.booleanValue()) {
                    log.debug("dir add: " + file.getCanonicalPath());
                    file.mkdirs();
                } else {
                    log.debug("file add: " + file.getCanonicalPath());
                    file.createNewFile();
                }
                // the record that a fetch of the new file gives
                return responseForFileList(Arrays.asList(ISCFile.canonicalizePath(path + "/" + name)), true);
            }

        } else {
            throw new Exception("Invalid operation: " + operationType);
        }
    }

    /**
     * Finds matching entries beneath basePath recursively through ISCFile.ffind and reports them
     * as web-root-relative records.
     */
    public DSResponse listSubTree(DSRequest req, String basePath, String regex) throws Exception {
        List files = ISCFile.ffind(basePath, true, regex);
        return responseForFileList(files, true);
    }

    /**
     * Builds the record for a file given by its real path; parentID is forced to end with a slash,
     * so /var/www/a.txt gets /var/www/.
     */
    public static Map getFileValues(File file) throws Exception {
        Map fileInfo = new HashMap();
        String parent = file.getParent(); 
        fileInfo.put("parentID", parent.endsWith("/") ? parent : parent + '/');
        fileInfo.put("name", file.getName());
        fileInfo.put("path", file.getPath());
        fileInfo.put("size", new Long(file.length()));
        fileInfo.put("lastModified", new Long(file.lastModified()));
        fileInfo.put("isFolder", new Boolean(file.isDirectory()));
        return fileInfo;
    }
    
    /** Returns a DSResponse containing metadata for the file or each of the files named.
    * @param fileNames list of files.
    * @return DSResponse object containing fileNames metadata
    */ 
    public static DSResponse responseForFileList(List fileNames, boolean webrootRelative) throws Exception {

        // In relative mode each path is read against webRoot: size and lastModified come from
        // webRoot+path, while name, path and parentID stay relative.
        String webRoot = config.getPath("webRoot");
        List output = new ArrayList();
        for (int i = 0; i < fileNames.size(); i++) {
            String path = (String)fileNames.get(i);
            Map fileInfo = new HashMap();
            if (webrootRelative) {
                log.warn("using path: " + path);
                ISCFile file = new ISCFile(path);
                // if webrootOnly, we were given a relative path
                ISCFile absFile = new ISCFile(webRoot+path);
                String parent = file.getParent();
                // Strips a drive prefix, so C:\site\js becomes \site\js before canonicalizePath;
                // the length check leaves a bare C: alone.
                if (parent.length() > 2 && parent.charAt(1) == ':') 
                    parent = parent.substring(2);
                parent = ISCFile.canonicalizePath(parent);
                fileInfo.put("parentID", parent.endsWith("/") ? parent : parent + '/');
                fileInfo.put("name", file.getName());
                fileInfo.put("path", path);
                fileInfo.put("size", new Long(absFile.length()));
                fileInfo.put("lastModified", new Long(absFile.lastModified()));
                // isFolder is decided from the relative path through ISCFile.isDirectory, not from
                // absFile.
                fileInfo.put("isFolder", new Boolean(ISCFile.isDirectory(path)));
            } else {
                fileInfo = getFileValues(new File(path));
            }
            // mimeType is derived from the file name in both modes.
            fileInfo.put("mimeType", DataTools.mimeTypeForFileName(path));
            output.add(fileInfo);
        }
        DSResponse res = new DSResponse();
        res.setData(output);
        // The whole list is one page, so three files give startRow 0, endRow 3 and totalRows 3.
        res.setStartRow(0L);
        res.setEndRow(output.size());
        res.setTotalRows(output.size());
        res.setSuccess();
        return res;
    }

    /**
     * Answers a download by putting an open stream of the file under the requested field name and
     * its byte count under fieldName_filesize; absolutePath is used as given and checked against
     * the web root first.
     */
    public DSResponse executeDownload(DSRequest req) throws Exception {
        String fieldName = req.getDownloadFieldName();

        //pull out the absolute path
        Map criteria = req.getCriteria();
        String path = (String)criteria.get("absolutePath");

        Map result = new HashMap();
        File file = new File(path);
        checkInWebRoot(file, config.getPath("webRoot"));
        result.put(fieldName + "_filesize", new Long(file.length()));
        // The stream is handed to the response and is not closed here.
        result.put(fieldName, new FileInputStream(file));
        DSResponse dsResponse = new DSResponse(this);
        dsResponse.setData(result);
        return dsResponse;
    }
}
