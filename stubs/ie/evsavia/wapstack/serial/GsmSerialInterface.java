// Stand-in for the maker's serial library, which no registry serves: the line to a GSM device and the SIM's PIN.
package ie.evsavia.wapstack.serial;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class GsmSerialInterface {
    private final SerialPort serialPort;
    private String pin;

    public GsmSerialInterface(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    /**
     * Unlocks the SIM when a PIN is set (3GPP TS 27.007 8.3).
     */
    public void open() throws SerialInterfaceException, IOException {
        if (serialPort == null) {
            throw new SerialInterfaceException("No serial port set");
        }
        if (pin != null && pin.length() > 0) {
            serialPort.getOutputStream().write(("AT+CPIN=\"" + pin + "\"\r").getBytes(StandardCharsets.US_ASCII));
            serialPort.getOutputStream().flush();
        }
    }
}
