// Stand-in for the maker's IP layer, which no registry serves: a UDP datagram (RFC 768) and the IPv4 packet that carries it (RFC 791).
package ie.evsavia.wapstack.ip.udp;

import ie.evsavia.wapstack.ip.IpAddress;
import ie.evsavia.wapstack.ip.IpPacket;

import java.nio.ByteBuffer;

public class UdpPacket {
    private static final int IP_HEADER_LENGTH = 20;
    private static final int UDP_HEADER_LENGTH = 8;
    private static final int PROTOCOL_UDP = 17;

    private final IpAddress address;
    private final int sourcePort;
    private final int destinationPort;
    private final byte[] data;

    /**
     * The one address stands for both ends of the packet.
     */
    public UdpPacket(IpAddress address, int sourcePort, int destinationPort, byte[] data) {
        this.address = address;
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        this.data = data;
    }

    /**
     * An IPv4 header with its checksum, then the UDP header, with no checksum, and the data.
     */
    public IpPacket createIpPacket() {
        int udpLength = UDP_HEADER_LENGTH + data.length;
        ByteBuffer ip = ByteBuffer.allocate(IP_HEADER_LENGTH + udpLength);
        ip.put((byte) 0x45).put((byte) 0).putShort((short) (IP_HEADER_LENGTH + udpLength)).putInt(0)
                .put((byte) 64).put((byte) PROTOCOL_UDP).putShort((short) 0).put(address.getBytes()).put(address.getBytes());
        int sum = 0;
        for (int i = 0; i < IP_HEADER_LENGTH; i += 2) {
            sum += ip.getShort(i) & 0xFFFF;
        }
        sum = (sum & 0xFFFF) + (sum >> 16);
        ip.putShort(10, (short) ~(sum + (sum >> 16)));
        ip.putShort((short) sourcePort).putShort((short) destinationPort).putShort((short) udpLength).putShort((short) 0).put(data);
        return new IpPacket(ip.array());
    }
}
