/**
 * Big-endian number readers for sprite data. The position is not advanced; callers step it.
 */
public final class StreamUtil
{
    /** Reads a signed 16-bit value from data[pos] (high byte) and data[pos + 1]. */
    public static short readShort(byte[] data, int pos)
    {
        // The high byte keeps its sign. The low byte is masked so it cannot sign-extend; 0xFF,
        // 0x80 gives -128.
        return (short) ((data[pos] << 8) | (data[pos + 1] & 0xFF));
    }

    /** Reads a 32-bit value from data[pos] (high byte) to data[pos + 3]. */
    public static int readInt(byte[] data, int pos)
    {
        // The first byte is not masked: shifted up 24, its sign becomes the int's sign.
        return (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }
}
