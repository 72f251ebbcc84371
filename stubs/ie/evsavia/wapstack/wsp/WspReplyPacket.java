// Stand-in for the maker's WSP library, which no registry serves: the reply to a Get or a Post, its body.
package ie.evsavia.wapstack.wsp;

public class WspReplyPacket extends WspPacket {
    private final byte[] bytes;

    public WspReplyPacket(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
