import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Reads chunks from the .PAK resources. A pack holds records back to back from chunk 0 on, each
 * a big-endian 4-byte length followed by that many payload bytes. There is no header, so chunk n
 * is found by skipping the n records before it.
 */
public final class ResourceLoader
{
    /**
     * Opens a pack and returns a stream at the start of the record of the given chunk, that is at
     * its 4-byte length. readChunk then reads this chunk, and further calls the chunks after it.
     * Returns null when the pack is missing or shorter than that.
     */
    public static InputStream open(String pak, int chunk, MIDlet m)
    {
        InputStream in = null;
        try
        {
            in = m.getClass().getResourceAsStream("/" + pak);
            if (in == null)
            {
                return null;
            }
            // Each pass skips one whole record, length and payload; chunk 0 skips nothing.
            for (int i = 0; i < chunk; i = i + 1)
            {
                skip(in, readLength(in));
            }
            // Left open at the chunk's record; the caller closes it.
            return in;
        }
        catch (Exception e)
        {
            // A pack too short for the chunk also ends here, through readLength or skip.
            close(in);
            return null;
        }
    }

    /**
     * Reads the next whole record from the stream and returns its payload, or null at the end of
     * the pack or on a read failure.
     */
    public static byte[] readChunk(InputStream s)
    {
        try
        {
            // At the end of the pack readLength throws, which gives null below.
            byte[] data = new byte[readLength(s)];
            int pos = 0;
            while (pos < data.length)
            {
                // read may return fewer bytes than asked, so this loops until the record is
                // complete.
                int n = s.read(data, pos, data.length - pos);
                if (n < 0)
                {
                    return null;
                }
                pos += n;
            }
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Returns the payload of one chunk, or null when it cannot be read. */
    public static byte[] loadBytes(String pak, int chunk, MIDlet m)
    {
        InputStream in = open(pak, chunk, m);
        if (in == null)
        {
            return null;
        }
        byte[] data = readChunk(in);
        close(in);
        return data;
    }

    /** Decodes one chunk as a PNG image, or returns null when it cannot be read or decoded. */
    public static Image loadImage(String pak, int chunk, MIDlet m)
    {
        return createImage(loadBytes(pak, chunk, m));
    }

    /**
     * Decodes count chunks from start on as images, reading the pack once. The array always has
     * count entries; an entry that cannot be read or decoded is null.
     */
    public static Image[] loadImages(String pak, int start, int count, MIDlet m)
    {
        Image[] images = new Image[count];
        InputStream in = open(pak, start, m);
        if (in == null)
        {
            return images;
        }
        for (int i = 0; i < count; i = i + 1)
        {
            // Each read starts where the previous record ended, so the images come in chunk order.
            images[i] = createImage(readChunk(in));
        }
        close(in);
        return images;
    }

    private static Image createImage(byte[] data)
    {
        // A zero-length record gives no image without trying to decode it.
        if (data == null || data.length == 0)
        {
            return null;
        }
        try
        {
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Reads a record's big-endian length; the end of the stream here is an error. */
    private static int readLength(InputStream s) throws IOException
    {
        int length = 0;
        for (int i = 0; i < 4; i = i + 1)
        {
            int b = s.read();
            if (b < 0)
            {
                throw new IOException();
            }
            // Big-endian: the bytes 00 00 01 02 give 258.
            length = (length << 8) | b;
        }
        // A first byte of 0x80 or more makes the int negative, and such a length is rejected.
        if (length < 0)
        {
            throw new IOException();
        }
        return length;
    }

    /** Skips n bytes. skip may move less than asked, so single reads finish the rest. */
    private static void skip(InputStream s, int n) throws IOException
    {
        while (n > 0)
        {
            long skipped = s.skip(n);
            if (skipped > 0)
            {
                n -= (int) skipped;
            }
            else
            {
                // skip moved nothing; a single read tells a stalled skip from the end of the
                // stream.
                if (s.read() < 0)
                {
                    throw new IOException();
                }
                n--;
            }
        }
    }

    private static void close(InputStream s)
    {
        if (s == null)
        {
            return;
        }
        try
        {
            s.close();
        }
        catch (IOException e)
        {
        }
    }
}
