// Stand-in for the maker's serial library, which no registry serves: the caller's line to the modem device, a tty opened both ways.
package ie.evsavia.wapstack.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class SerialPort {
    private final InputStream in;
    private final OutputStream out;
    private Logger logger = Logger.getLogger(getClass());

    public SerialPort(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        try {
            out.close();
            in.close();
        } catch (IOException e) {
            logger.warn("While closing the serial port", e);
        }
    }
}
