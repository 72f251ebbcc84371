// Stand-in for the maker's WSP library, which no registry serves: a WSP PDU.
package ie.evsavia.wapstack.wsp;

public abstract class WspPacket {
    public static final int PDU_TYPE_PUSH = 0x06;

    /**
     * A connectionless WSP PDU as an SMS brings it (WAP-230 8.2.1, 8.2.4.1): a TID, the PDU type,
     * then for a Push a Uintvar length of its content type and headers, those, and the body.
     */
    public static WspPacket decodeSms(byte[] bytes) throws WspProtocolException {
        WspDecoder decoder = new WspDecoder(bytes);
        decoder.readUint8();
        int type = decoder.readUint8();
        if (type != PDU_TYPE_PUSH) {
            throw new WspProtocolException("Not a WSP push: PDU type 0x" + Integer.toHexString(type));
        }
        decoder.readOctets((int) decoder.readUintvar());
        return new WspPushUnconfirmedPacket(decoder.readOctets(decoder.getNumberBytesRemaining()));
    }
}
