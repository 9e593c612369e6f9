/*
 * Close helpers that accept null and report whether the stream ended up closed; a null stream
 * returns false. An IOException is printed, not rethrown.
 */
package com.valmenex.terminal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    public static boolean closeInputStream(InputStream is) {
        if (is == null) {
            return false;
        }
        boolean closed = false;
        try {
            is.close();
            closed = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return closed;
    }

    public static boolean closeOutputStream(OutputStream os) {
        return closeOutputStreamOptionalFlush(os, true);
    }

    /**
     * If the flush or the first close throws, close is tried once more. A failed flush still
     * releases the stream, and the method returns true when that second close succeeds.
     */
    public static boolean closeOutputStreamOptionalFlush(OutputStream os, boolean flush) {
        if (os == null) {
            return false;
        }
        boolean closed = false;
        try {
            if (flush) {
                os.flush();
            }
            os.close();
            closed = true;
        } catch (IOException e) {
            // flush or close failed, try closing once more
            try {
                os.close();
                closed = true;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return closed;
    }
}
