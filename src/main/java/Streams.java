import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers for pack records.
 */
public final class Streams
{
    /**
     * Reads past the 4-byte length of the record a stream from ResourceLoader.open stands at, so
     * the next read returns the first payload byte. A null stream (missing resource) is left
     * alone; a record cut short throws.
     */
    public static void prepare(InputStream s) throws IOException
    {
        if (s == null)
        {
            return;
        }
        // read returns -1 at the end of the stream, so fewer than 4 bytes throws instead of
        // leaving the length half read.
        for (int i = 0; i < 4; i = i + 1)
        {
            if (s.read() < 0)
            {
                throw new IOException();
            }
        }
    }
}
