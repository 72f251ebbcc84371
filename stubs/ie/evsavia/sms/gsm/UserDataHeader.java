// Stand-in for the maker's SMS library, which no registry serves: the user data header of an SMS (3GPP TS 23.040 9.2.3.24).
package ie.evsavia.sms.gsm;

import java.nio.ByteBuffer;

public class UserDataHeader {
    private Ports ports;
    private Fragmentation fragmentation;

    /**
     * Reads the information elements, the header's length octet left out. Concatenation (0x00 with
     * an 8-bit reference, 0x08 with a 16-bit one) and application ports (0x04 8-bit, 0x05 16-bit)
     * are kept; other elements are passed over.
     */
    public UserDataHeader(byte[] elements) {
        ByteBuffer b = ByteBuffer.wrap(elements);
        for (int i = 0; i + 1 < elements.length; i += 2 + (b.get(i + 1) & 0xFF)) {
            switch (b.get(i)) {
                case 0x00:
                    fragmentation = new Fragmentation(b.get(i + 2) & 0xFF, b.get(i + 3) & 0xFF, b.get(i + 4) & 0xFF);
                    break;
                case 0x08:
                    fragmentation = new Fragmentation(b.getShort(i + 2) & 0xFFFF, b.get(i + 4) & 0xFF, b.get(i + 5) & 0xFF);
                    break;
                case 0x04:
                    ports = new Ports(b.get(i + 2) & 0xFF, b.get(i + 3) & 0xFF);
                    break;
                case 0x05:
                    ports = new Ports(b.getShort(i + 2) & 0xFFFF, b.getShort(i + 4) & 0xFFFF);
                    break;
            }
        }
    }

    public Ports getPorts() {
        return ports;
    }

    public Fragmentation getFragmentation() {
        return fragmentation;
    }

    public String toString() {
        return "UserDataHeader{" + ports + ", " + fragmentation + "}";
    }
}
