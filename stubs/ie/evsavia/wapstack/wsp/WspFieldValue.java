// Stand-in for the maker's WSP library, which no registry serves: one header value, read in the form it was sent.
package ie.evsavia.wapstack.wsp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WspFieldValue {
    private final byte[] bytes;

    /**
     * The value's octets as they stand in the PDU.
     */
    public WspFieldValue(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * A Short-integer's value, or null for another form.
     */
    public Integer getSpecialCode() {
        return bytes.length == 1 && (bytes[0] & 0x80) != 0 ? bytes[0] & 0x7F : null;
    }

    /**
     * A Text-string's text, or null for another form.
     */
    public String getStringValue() {
        int first = bytes[0] & 0xFF;
        if (first >= 0x80 || (first > 0 && first < 32)) {
            return null;
        }
        int start = first == WspDecoder.QUOTE ? 1 : 0;
        return new String(bytes, start, bytes.length - 1 - start, StandardCharsets.UTF_8);
    }

    /**
     * The octets after a Value-length, or null for another form.
     */
    public byte[] getBytesValue() {
        int first = bytes[0] & 0xFF;
        if (first > 31) {
            return null;
        }
        int start = 1;
        if (first == 31) {
            while ((bytes[start++] & 0x80) != 0) {
            }
        }
        return Arrays.copyOfRange(bytes, start, bytes.length);
    }

    /**
     * The text of an Encoded-string-value: a Text-string, or a Value-length, a charset Integer-value
     * and a Text-string.
     */
    public String getStringValueMaybeSkippingInteger() {
        byte[] value = getBytesValue();
        if (value == null) {
            return getStringValue();
        }
        int skip = (value[0] & 0x80) != 0 ? 1 : 1 + value[0];
        return new WspFieldValue(Arrays.copyOfRange(value, skip, value.length)).getStringValue();
    }

    public String toString() {
        String text = getStringValue();
        return text != null ? text : ByteUtils.hexDump(bytes);
    }
}
