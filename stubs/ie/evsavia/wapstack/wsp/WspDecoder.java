// Stand-in for the maker's WSP library, which no registry serves: reads the WSP data types of WAP-230 8.1.2 and 8.4.2.
package ie.evsavia.wapstack.wsp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WspDecoder {
    static final int QUOTE = 0x7F;

    private final byte[] bytes;
    private int position;

    public WspDecoder(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean isAtEndOfStream() {
        return position >= bytes.length;
    }

    public int getNumberBytesRemaining() {
        return bytes.length - position;
    }

    public int readUint8() throws WspProtocolException {
        if (isAtEndOfStream()) {
            throw new WspProtocolException("PDU ends early, at octet " + position);
        }
        return bytes[position++] & 0xFF;
    }

    public byte[] readOctets(int count) throws WspProtocolException {
        if (count < 0 || count > getNumberBytesRemaining()) {
            throw new WspProtocolException("PDU ends early: " + count + " octets wanted at octet " + position);
        }
        position += count;
        return Arrays.copyOfRange(bytes, position - count, position);
    }

    public long readUintvar() throws WspProtocolException {
        long value = 0;
        int octet;
        do {
            octet = readUint8();
            value = value << 7 | octet & 0x7F;
        } while ((octet & 0x80) != 0);
        return value;
    }

    public long readLongInteger() throws WspProtocolException {
        return ByteUtils.extractInteger(readOctets(readUint8()));
    }

    /**
     * Text up to its NUL, without the Quote that may lead it.
     */
    public String readTextString() throws WspProtocolException {
        if (readUint8() != QUOTE) {
            position--;
        }
        int end = position;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        String text = new String(readOctets(end - position), StandardCharsets.UTF_8);
        readUint8();
        return text;
    }

    /**
     * One field value, in whichever form its first octet gives (WAP-230 8.4.1.2): a Value-length and
     * that many octets, a Text-string, or a Short-integer.
     */
    public WspFieldValue readFieldValue() throws WspProtocolException {
        int start = position;
        int first = readUint8();
        if (first <= 30) {
            readOctets(first);
        } else if (first == 31) {
            readOctets((int) readUintvar());
        } else if (first < 0x80) {
            position--;
            readTextString();
        }
        return new WspFieldValue(Arrays.copyOfRange(bytes, start, position));
    }

    int peekUint8() throws WspProtocolException {
        int octet = readUint8();
        position--;
        return octet;
    }
}
