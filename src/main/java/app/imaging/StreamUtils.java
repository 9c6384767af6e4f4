/*
 * Stream helpers for closing without errors, reading a stream to its end, and a buffered copy that
 * reports progress to an optional CopyListener, which may ask to stop. copyStream leaves both
 * streams open, so the caller closes them.
 */
package app.imaging;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamUtils {

    public interface CopyListener {
        public boolean shouldContinue(int currentSize, int totalSize);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static void drainStream(InputStream stream) {
        byte[] buffer = new byte[32768];

        try {
            while (true) {
                // Data is read and discarded until end of stream; a read error just ends the loop,
                // and the stream is still closed.
                int count = stream.read(buffer, 0, buffer.length);
                if (count == -1)
                    break;
            }
        } catch (IOException e) {
        } finally {
            StreamUtils.closeQuietly(stream);
        }
    }

    public static boolean copyStream(InputStream input, OutputStream output,
                                     CopyListener listener, int bufferSize) throws IOException {
        // The total passed to the listener comes from available(), which can be far from the real
        // length.
        int available = input.available();

        // Guess at the size of the stream
        if (available <= 0) {
            available = 1024 * 500; // Otherwise, 500k
        }

        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        int totalRead = 0;

        // The listener is asked once before any read, with 0 copied; on this early return nothing
        // is written or flushed.
        if (shouldAbort(listener, totalRead, available)) {
            return false;
        }

        while ((bytesRead = input.read(buffer, 0, bufferSize)) != -1) {
            output.write(buffer, 0, bytesRead);
            totalRead += bytesRead;

            if (shouldAbort(listener, totalRead, available)) {
                return false;
            }
        }

        output.flush();
        return true;
    }

    private static boolean shouldAbort(CopyListener listener, int totalRead, int available) {
        if (listener != null && !listener.shouldContinue(totalRead, available)) {
            // Example: with an estimate of 1000 and 800 bytes copied the ratio is 80, so the stop
            // request is ignored. A low estimate that is overrun gives ratios above 100, so the
            // copy then runs to end of stream.
            if (totalRead * 100 / available < 75) {
                // Cancel only if less than 75% was copied
                return true;
            }
        }

        return false;
    }
}
