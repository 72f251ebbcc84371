/*
 * Stand-in for the maker's GSM modem driver, which no registry serves. The device itself is not
 * rebuilt: this reads the modem's line on a thread of its own and hands each SMS-DELIVER that the
 * modem reports unsolicited in PDU mode (+CMT, 3GPP TS 27.005 3.4.1) to its ReceiverListener. It
 * sends no AT commands, so the PIN and the flag that a device driver would act on are not used.
 */
package ie.evsavia.sms.modem;

import ie.evsavia.msg.BinaryMessage;
import ie.evsavia.msg.ConnectionException;
import ie.evsavia.msg.Message;
import ie.evsavia.msg.Receiver;
import ie.evsavia.msg.ReceiverListener;
import ie.evsavia.sms.gsm.UserDataHeader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.apache.log4j.Logger;

public class GsmModem implements Receiver {
    /**
     * The GSM 7-bit default alphabet (3GPP TS 23.038 6.2.1), each character at its septet; 0x1B
     * escapes to the extension table, whose codes and characters follow.
     */
    private static final String GSM_ALPHABET = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001BÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    private static final int ESCAPE = 0x1B;
    private static final String EXTENSION_CODES = "\n\u0014()/<=>@e";
    private static final String EXTENSION_CHARS = "\f^{}\\[~]|€";

    private final InputStream in;
    private volatile ReceiverListener listener;
    private volatile boolean closed;
    private Logger logger = Logger.getLogger(getClass());

    public GsmModem(String simPinCode, InputStream in, OutputStream out, boolean initialise) throws GsmModemException, ConnectionException {
        this.in = in;
    }

    /**
     * Starts reading the line; each message, and the failure that ends the line, goes to the listener.
     */
    public void setReceiverListener(ReceiverListener listener) {
        this.listener = listener;
        Thread reader = new Thread(new Runnable() {
            public void run() {
                readLine();
            }
        }, "GsmModem line reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * After close nothing more is reported.
     */
    public void close() {
        closed = true;
    }

    private void readLine() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("+CMT:")) {
                    String pdu = reader.readLine();
                    try {
                        report(null, decodeDeliver(HexFormat.of().parseHex(pdu.trim())));
                    } catch (RuntimeException e) {
                        logger.warn("Could not decode SMS PDU " + pdu, e);
                    }
                }
            }
            report(new ConnectionException("The modem's line was closed"), null);
        } catch (IOException e) {
            report(e, null);
        }
    }

    private void report(Exception e, Message message) {
        if (!closed) {
            listener.received(this, e, message);
        }
    }

    /**
     * An SMS-DELIVER (3GPP TS 23.040 9.2.2.1) after the service centre's address. 8-bit data gives a
     * BinaryMessage; 7-bit and UCS-2 text a Message. A user data header goes under the attribute
     * "sms.UserDataHeader".
     */
    static Message decodeDeliver(byte[] pdu) {
        ByteBuffer b = ByteBuffer.wrap(pdu);
        b.position(1 + (b.get(0) & 0xFF));
        int firstOctet = b.get() & 0xFF;
        int digits = b.get() & 0xFF;
        int typeOfAddress = b.get() & 0xFF;
        byte[] address = new byte[(digits + 1) / 2];
        b.get(address);
        String sender;
        if ((typeOfAddress & 0x70) == 0x50) {
            sender = unpackSeptets(address, 0, digits * 4 / 7);
        } else {
            StringBuffer number = new StringBuffer((typeOfAddress & 0x70) == 0x10 ? "+" : "");
            for (int i = 0; i < digits; i++) {
                number.append("0123456789*#abc".charAt(address[i / 2] >> (i % 2 * 4) & 0x0F));
            }
            sender = number.toString();
        }
        b.get(); // TP-PID
        int dcs = b.get() & 0xFF;
        b.position(b.position() + 7); // TP-SCTS
        int userDataLength = b.get() & 0xFF;
        byte[] userData = new byte[b.remaining()];
        b.get(userData);
        int headerLength = (firstOctet & 0x40) != 0 ? 1 + (userData[0] & 0xFF) : 0;
        // TS 23.038 4: the alphabet of the general and message-class coding groups
        int alphabet = dcs < 0x80 ? dcs >> 2 & 3 : dcs >= 0xF0 ? dcs >> 2 & 1 : dcs >= 0xE0 ? 2 : 0;
        Message message;
        if (alphabet == 1) {
            message = new BinaryMessage(sender, Arrays.copyOfRange(userData, headerLength, userDataLength));
        } else if (alphabet == 2) {
            message = new Message(sender, new String(userData, headerLength, userDataLength - headerLength, StandardCharsets.UTF_16BE));
        } else {
            // 7-bit: the length counts septets, and the text starts at the septet after the header
            message = new Message(sender, unpackSeptets(userData, (headerLength * 8 + 6) / 7, userDataLength));
        }
        if (headerLength > 0) {
            message.setAttribute("sms.UserDataHeader", new UserDataHeader(Arrays.copyOfRange(userData, 1, headerLength)));
        }
        return message;
    }

    private static String unpackSeptets(byte[] bytes, int from, int to) {
        StringBuffer text = new StringBuffer();
        boolean escaped = false;
        for (int i = from; i < to; i++) {
            int index = i * 7 / 8;
            int pair = bytes[index] & 0xFF | (index + 1 < bytes.length ? (bytes[index + 1] & 0xFF) << 8 : 0);
            int septet = pair >> (i * 7 % 8) & 0x7F;
            if (septet == ESCAPE && !escaped) {
                escaped = true;
            } else {
                int extension = escaped ? EXTENSION_CODES.indexOf(septet) : -1;
                text.append(extension >= 0 ? EXTENSION_CHARS.charAt(extension) : GSM_ALPHABET.charAt(septet));
                escaped = false;
            }
        }
        return text.toString();
    }
}
