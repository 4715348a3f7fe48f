package com.belvenix.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * Stream and reader helpers.
 */
public class IOUtil {

    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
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
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void addOutput(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    // a Reader over a Reader, an InputStream, a File or a String's contents
    public static Reader makeReader(Object source) throws IOException {
        if (source instanceof Reader) return (Reader)source;
        if (source instanceof InputStream) return new InputStreamReader((InputStream)source, "UTF-8");
        if (source instanceof File) return new FileReader((File)source);
        return new StringReader(String.valueOf(source));
    }
}
