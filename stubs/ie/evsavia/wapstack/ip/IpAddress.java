// Stand-in for the maker's IP layer, which no registry serves: an IPv4 address.
package ie.evsavia.wapstack.ip;

public class IpAddress {
    public static final IpAddress NULL_ADDRESS = new IpAddress(new byte[4]);

    private final byte[] bytes;

    public IpAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
