/*
 * Stand-in for the maker's GSM 07.10 multiplexer, which no registry serves and is not rebuilt: no
 * channels are opened. Virtual port 2, the GSM modem's, is the line itself; virtual port 1, the
 * WapStack's, carries nothing, since the WapStack stand-in reaches the MMSC over HTTP.
 */
package ie.evsavia.wapstack.serial.multiplex;

import ie.evsavia.wapstack.serial.GsmSerialInterface;
import ie.evsavia.wapstack.serial.SerialInterfaceException;

import java.io.IOException;

public class SerialMultiplexProtocol {
    private static final int GSM_MODEM_PORT = 2;

    private final GsmSerialInterface gsi;

    public SerialMultiplexProtocol(GsmSerialInterface gsi) {
        this.gsi = gsi;
    }

    public void start() throws SerialInterfaceException, IOException {
        gsi.open();
    }

    public VirtualSerialPort createVirtualPort(int number) {
        return new VirtualSerialPort(number == GSM_MODEM_PORT ? gsi.getSerialPort() : null);
    }

    /**
     * Closes the line.
     */
    public void stop() {
        gsi.getSerialPort().close();
    }
}
