// Stand-in for the maker's WSP library, which no registry serves: a connectionless WSP Push.
package ie.evsavia.wapstack.wsp;

public class WspPushUnconfirmedPacket extends WspPacket {
    private final byte[] data;

    public WspPushUnconfirmedPacket(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
