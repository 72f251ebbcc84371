// Stand-in for the maker's PPP layer, which no registry serves: a PPP frame that carries an IPv4 packet.
package ie.evsavia.wapstack.ppp.ipcp;

import ie.evsavia.wapstack.ip.IpPacket;

import java.nio.ByteBuffer;

public class IPProtocolPacket {
    private static final short PROTOCOL_IP = 0x0021;

    private final IpPacket ip;

    public IPProtocolPacket(IpPacket ip) {
        this.ip = ip;
    }

    /**
     * The PPP protocol field, then the IP packet (RFC 1661, RFC 1332).
     */
    public byte[] getBytes() {
        byte[] packet = ip.getBytes();
        return ByteBuffer.allocate(2 + packet.length).putShort(PROTOCOL_IP).put(packet).array();
    }
}
