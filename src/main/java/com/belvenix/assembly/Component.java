package com.belvenix.assembly;

import java.util.Map;

/**
 * One part of an assembled file: FileAssembler writes each part's output, in order, and rebuilds
 * the file when a part is newer than it.
 */
public interface Component {

    /** takes the part's settings from the assembly's configuration */
    void init(Map componentData) throws Exception;

    /** the part's content (a String, byte[], Reader or InputStream, as IOUtil.addOutput takes it) */
    Object getOutput() throws Exception;

    /** whether the part is unchanged since the given time (milliseconds) */
    boolean upToDate(long time) throws Exception;
}
