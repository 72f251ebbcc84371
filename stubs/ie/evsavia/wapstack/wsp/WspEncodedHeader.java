// Stand-in for the maker's WSP library, which no registry serves: a header's name and value.
package ie.evsavia.wapstack.wsp;

public class WspEncodedHeader {
    private final HeaderFieldNames names;
    private final String name;
    private final WspFieldValue value;

    public WspEncodedHeader(HeaderFieldNames names, String name, WspFieldValue value) {
        this.names = names;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public WspFieldValue getValue() {
        return value;
    }

    /**
     * The name's code as a Short-integer, then the value.
     */
    public byte[] getBytes() {
        WspEncoder encoder = new WspEncoder();
        encoder.writeUint8(0x80 | names.getCode(name));
        encoder.write(value.getBytes());
        return encoder.getBytes();
    }

    public String toString() {
        return name + ": " + value;
    }
}
