/*
 * Moves bytes and characters between streams, readers and writers through 8 KB buffers, decoding
 * and encoding text as UTF-8. addOutput collects mixed outputs into one byte buffer: raw
 * InputStreams are copied byte for byte, and anything else is turned into a Reader by makeReader
 * and written out as UTF-8.
 */
package com.belvenix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;

/**
 * Stream and reader helpers.
 */
public class IOUtil {

    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        // Only flushes; neither stream is closed, so the caller still owns both.
        out.flush();
    }

    public static void copyCharacterStreams(Reader in, Writer out) throws IOException {
        char[] buffer = new char[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        out.flush();
    }

    public static String inputStreamToString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStreams(in, out);
            // The bytes are decoded as UTF-8, and the finally block closes the input even when
            // reading fails.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // writes a String, a Reader's or InputStream's contents, or each output of a List
    public static void addOutput(ByteArrayOutputStream out, Object output) throws IOException {
        if (output instanceof List) {
            // Lists are walked recursively, so nested lists are written in order.
            for (Object part : (List)output) addOutput(out, part);
        } else if (output instanceof InputStream) {
            copyStreams((InputStream)output, out);
        } else {
            Reader in = makeReader(output);
            // The writer is not closed, so out stays usable; the flush in copyCharacterStreams
            // moves the encoded bytes into out.
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            copyCharacterStreams(in, writer);
            in.close();
        }
    }

    // a Reader over a Reader, an InputStream, a File or a String's contents
    public static Reader makeReader(Object source) throws IOException {
        if (source instanceof Reader) return (Reader)source;
        if (source instanceof InputStream) return new InputStreamReader((InputStream)source, "UTF-8");
        if (source instanceof File) return new FileReader((File)source);
        // Any other source is read as its String.valueOf text.
        return new StringReader(String.valueOf(source));
    }
}
