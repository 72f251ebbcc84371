// Stand-in for the maker's WAP stack utilities, which no registry serves: big-endian integers and hex.
package ie.evsavia.wapstack.util;

import java.util.HexFormat;

public class ByteUtils {
    /**
     * The bytes as upper-case hex digits, two a byte.
     */
    public static String hexDump(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /**
     * Reads the bytes as one unsigned big-endian integer.
     */
    public static long extractInteger(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = value << 8 | b & 0xFF;
        }
        return value;
    }

    /**
     * The fewest big-endian octets, at least one, that hold the value.
     */
    public static byte[] writeInteger(long value) {
        int length = 1;
        while (length < 8 && value >>> (8 * length) != 0) {
            length++;
        }
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--, value >>>= 8) {
            bytes[i] = (byte) value;
        }
        return bytes;
    }
}
