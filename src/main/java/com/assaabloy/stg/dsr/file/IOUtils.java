/*
 * Closes a Closeable without letting an IOException reach the caller, so it can run in a finally
 * block without hiding the exception already in flight.
 */
package com.assaabloy.stg.dsr.file;

import java.io.Closeable;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class IOUtils {

    private static final Logger LOGGER = LogManager.getLogger(IOUtils.class);

    private IOUtils() {
    }

    /**
     * Closes the stream, ignoring null and logging a failure to close instead of throwing it.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // The failure is logged only at debug level, so at higher log levels a failed close
            // leaves no trace.
            LOGGER.debug("Failed to close stream", e);
        }
    }
}
