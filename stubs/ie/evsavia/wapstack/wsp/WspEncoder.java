// Stand-in for the maker's WSP library, which no registry serves: writes the WSP data types of WAP-230 8.1.2 and 8.4.2.
package ie.evsavia.wapstack.wsp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class WspEncoder {
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void write(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    public void write(WspEncodedHeader header) {
        write(header.getBytes());
    }

    public void writeUint8(int value) {
        out.write(value);
    }

    /**
     * Seven bits an octet, most significant first; every octet but the last has its top bit set.
     */
    public void writeUintvar(long value) {
        int shift = 0;
        while (value >>> (shift + 7) != 0) {
            shift += 7;
        }
        for (; shift > 0; shift -= 7) {
            writeUint8((int) (value >>> shift) & 0x7F | 0x80);
        }
        writeUint8((int) value & 0x7F);
    }

    /**
     * Short-length up to 30, else Length-quote (31) and a Uintvar.
     */
    public void writeValueLength(int length) {
        if (length <= 30) {
            writeUint8(length);
        } else {
            writeUint8(31);
            writeUintvar(length);
        }
    }

    /**
     * Short-length, then the big-endian octets.
     */
    public void writeLongInteger(long value) {
        byte[] octets = ByteUtils.writeInteger(value);
        writeUint8(octets.length);
        write(octets);
    }

    /**
     * A Quote (127) goes before text whose first octet has its top bit set.
     */
    public void writeTextString(String text) {
        if (text.length() > 0 && text.charAt(0) >= 0x80) {
            writeUint8(WspDecoder.QUOTE);
        }
        writeNullTerminatedString(text);
    }

    public void writeNullTerminatedString(String text) {
        write(text.getBytes(StandardCharsets.UTF_8));
        writeUint8(0);
    }

    public byte[] getBytes() {
        return out.toByteArray();
    }
}
