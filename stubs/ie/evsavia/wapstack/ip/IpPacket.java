// Stand-in for the maker's IP layer, which no registry serves: an IPv4 packet as it goes on the link.
package ie.evsavia.wapstack.ip;

public class IpPacket {
    private final byte[] bytes;

    public IpPacket(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
