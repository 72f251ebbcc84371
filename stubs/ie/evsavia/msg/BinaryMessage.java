// Stand-in for the maker's messaging library, which no registry serves: a received message of bytes.
package ie.evsavia.msg;

public class BinaryMessage extends Message {
    private final byte[] bytes;

    public BinaryMessage(String source, byte[] bytes) {
        super(source, null);
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
