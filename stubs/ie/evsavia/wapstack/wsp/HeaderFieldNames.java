// Stand-in for the maker's WSP library, which no registry serves: a table of header codes, and reading and writing headers by it.
package ie.evsavia.wapstack.wsp;

import java.util.HashMap;
import java.util.Map;

public class HeaderFieldNames {
    private static final String DATE = "date";

    private final Map<String, Integer> codes = new HashMap<String, Integer>();
    private final Map<Integer, String> names = new HashMap<Integer, String>();
    private final Map<String, String> encodings = new HashMap<String, String>();

    public void addCode(String name, int code) {
        codes.put(name, code);
        names.put(code, name);
    }

    /**
     * Fields set to "date" carry a bare Long-integer of seconds, and are read as WspHeaderDateValue.
     */
    public void setEncoding(String name, String encoding) {
        encodings.put(name, encoding);
    }

    int getCode(String name) {
        return codes.get(name);
    }

    /**
     * A Short-integer value.
     */
    public WspEncodedHeader encodeHeader(String name, int code) {
        return new WspEncodedHeader(this, name, new WspFieldValue(new byte[] {(byte) (0x80 | code)}));
    }

    /**
     * A Text-string value.
     */
    public WspEncodedHeader encodeHeader(String name, String text) {
        WspEncoder encoder = new WspEncoder();
        encoder.writeTextString(text);
        return new WspEncodedHeader(this, name, new WspFieldValue(encoder.getBytes()));
    }

    /**
     * A Value-length and the bytes; for a date field the bytes are already the Long-integer and go
     * as they are.
     */
    public WspEncodedHeader encodeHeader(String name, byte[] bytes) {
        if (DATE.equals(encodings.get(name))) {
            return new WspEncodedHeader(this, name, new WspFieldValue(bytes));
        }
        WspEncoder encoder = new WspEncoder();
        encoder.writeValueLength(bytes.length);
        encoder.write(bytes);
        return new WspEncodedHeader(this, name, new WspFieldValue(encoder.getBytes()));
    }

    /**
     * A well-known header (its code as a Short-integer) or an application header (its name as text),
     * then its value. A code missing from the table reads under the name "0x" and its hex.
     */
    public WspEncodedHeader readHeader(WspDecoder decoder) throws WspProtocolException {
        String name;
        if (decoder.peekUint8() < 0x80) {
            name = decoder.readTextString();
        } else {
            int code = decoder.readUint8() & 0x7F;
            name = names.containsKey(code) ? names.get(code) : "0x" + Integer.toHexString(code);
        }
        WspFieldValue value = decoder.readFieldValue();
        if (DATE.equals(encodings.get(name))) {
            return new WspHeaderDateValue(this, name, value);
        }
        return new WspEncodedHeader(this, name, value);
    }
}
