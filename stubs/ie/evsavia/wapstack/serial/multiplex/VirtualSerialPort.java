// Stand-in for the maker's GSM 07.10 multiplexer, which no registry serves: a virtual port, the line itself or nothing.
package ie.evsavia.wapstack.serial.multiplex;

import ie.evsavia.wapstack.serial.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VirtualSerialPort {
    private final SerialPort line;

    VirtualSerialPort(SerialPort line) {
        this.line = line;
    }

    /**
     * No channel is opened: the stand-in multiplexes nothing.
     */
    public void connect() throws IOException {
    }

    public InputStream getInputStream() {
        return line.getInputStream();
    }

    public OutputStream getOutputStream() {
        return line.getOutputStream();
    }
}
