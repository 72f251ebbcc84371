// Stand-in for the maker's PPP layer, which no registry serves and is not rebuilt: the link's state, and its capture file.
package ie.evsavia.wapstack.ppp;

import ie.evsavia.wapstack.WapStackException;
import ie.evsavia.wapstack.ppp.ipcp.IPProtocolPacket;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class PppProtocol {
    private static final int PCAP_MAGIC = 0xA1B2C3D4;
    private static final int LINKTYPE_PPP = 9;

    private volatile boolean connected;
    private String captureFileName;
    private Logger logger = Logger.getLogger(getClass());

    /**
     * Starts the capture file anew, as a pcap file of PPP frames, when one is named.
     */
    public void connect(String captureFileName) throws WapStackException {
        this.captureFileName = captureFileName;
        if (captureFileName != null) {
            ByteBuffer header = ByteBuffer.allocate(24).putInt(PCAP_MAGIC).putShort((short) 2).putShort((short) 4)
                    .putInt(0).putInt(0).putInt(65535).putInt(LINKTYPE_PPP);
            try (FileOutputStream out = new FileOutputStream(captureFileName)) {
                out.write(header.array());
            } catch (IOException e) {
                throw new WapStackException("Could not start the PPP capture file " + captureFileName, e);
            }
        }
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Appends the packet to the capture file, if there is one.
     */
    public void recordPacket(IPProtocolPacket packet) {
        if (captureFileName == null) {
            return;
        }
        byte[] frame = packet.getBytes();
        long now = System.currentTimeMillis();
        ByteBuffer record = ByteBuffer.allocate(16 + frame.length).putInt((int) (now / 1000)).putInt((int) (now % 1000 * 1000))
                .putInt(frame.length).putInt(frame.length).put(frame);
        try (FileOutputStream out = new FileOutputStream(captureFileName, true)) {
            out.write(record.array());
        } catch (IOException e) {
            logger.error("Could not record a packet in " + captureFileName, e);
        }
    }
}
