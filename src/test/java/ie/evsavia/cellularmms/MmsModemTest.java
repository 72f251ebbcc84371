/*
 * Drives an MmsModem end to end without hardware. The test writes +CMT reports into a pipe that
 * the modem reads as its serial line, keeps whatever the modem writes, and records every listener
 * callback in Events so the test thread can wait for them in order. Helpers build SMS-DELIVER PDUs
 * in hex from SENDER, TIMESTAMP and a user data header. Tests that send an MMS start an
 * MmscStandIn, point the modem's MMSC URL at its port and hand it the same pipe. setUp wires port,
 * listener and URL before each test calls start; tearDown undoes whatever is still running.
 */
package ie.evsavia.cellularmms;

import static ie.evsavia.cellularmms.MmsPacketTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ie.evsavia.msg.BinaryMessage;
import ie.evsavia.msg.Message;
import ie.evsavia.sms.gsm.Fragmentation;
import ie.evsavia.vivato.message.MultipartMimeContent;
import ie.evsavia.vivato.message.SimpleMimeContent;
import ie.evsavia.wapstack.serial.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mmsc.MmscStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MmsModemTest {
    /** +353871234567, international, in semi-octets; then a service centre time stamp. */
    private static final String SENDER = "0C91538317325476";
    /**
     * Seven octets in the TP-SCTS position, which decodeDeliver skips without reading.
     */
    private static final String TIMESTAMP = "62103012000000";

    /**
     * Bytes the test writes here become the modem's input through the PipedInputStream in setUp;
     * closing it ends that input.
     */
    private final PipedOutputStream network = new PipedOutputStream();
    /**
     * Collects everything the modem writes, so a test can assert the exact AT commands sent.
     */
    private final ByteArrayOutputStream modemOutput = new ByteArrayOutputStream();
    /**
     * Declared before events on purpose: field initialisers run in order, and Events builds its
     * WapPushFragmentationHandler from this field, which would still be null if events came first.
     */
    private final MmsModem modem = new MmsModem();
    private final Events events = new Events();
    private MmscStandIn mmsc;

    /** Records each callback, and hands WAP push to a WapPushFragmentationHandler as a caller does. */
    private class Events implements MmsEventListener {
        /**
         * A blocking queue lets next wait for callbacks that arrive on another thread, in the
         * order they came.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        /**
         * Every WAP push fragment is kept before the handler sees it, so a test can count
         * fragments apart from the single reassembled event.
         */
        final List<BinaryMessage> pushes = new CopyOnWriteArrayList<BinaryMessage>();
        final WapPushFragmentationHandler pushHandler = new WapPushFragmentationHandler(modem);

        public void onMessageReceived(MmsMessage message) {
            received.add(message);
        }

        public void onConnectionFailure(Exception e) {
            received.add(e);
        }

        public void onSmsReceived(Message message) {
            received.add(message);
        }

        public void onReceivedWapPush(BinaryMessage push, Fragmentation fragmentation) {
            pushes.add(push);
            pushHandler.onReceivedWapPush(push);
        }

        public void onDeliveryReceiptReceived(MmsDeliveryIndicationPacket report) {
            received.add(report);
        }

        <T> T next(Class<T> type) throws InterruptedException {
            // A poll that times out returns null, which fails the isInstance check with a message
            // instead of hanging the test.
            Object event = received.poll(60, TimeUnit.SECONDS);
            assertTrue("Expected " + type.getSimpleName() + " but got " + event, type.isInstance(event));
            return type.cast(event);
        }
    }

    @Before
    public void setUp() throws IOException {
        modem.setSerialPort(new SerialPort(new PipedInputStream(network, 65536), modemOutput));
        modem.setEventListener(events);
        modem.setMmscUrl("http://127.0.0.1/");
    }

    @After
    public void tearDown() {
        // Some tests stop the modem themselves or never start it, so stop is called only on a
        // modem that is still connected.
        if (modem.isGprsConnected()) {
            modem.stop();
        }
        if (mmsc != null) {
            mmsc.stop();
        }
    }

    /** A +CMT line and its SMS-DELIVER PDU, with no service centre address, as the modem reports it. */
    private void cmt(String tpdu) throws IOException {
        // The length in the +CMT line counts TPDU octets only; the leading "00" is a zero-length
        // service centre address, which decodeDeliver skips as 1 + 0 octets.
        network.write(("+CMT: ," + tpdu.length() / 2 + "\r\n00" + tpdu + "\r\n").getBytes(StandardCharsets.US_ASCII));
        network.flush();
    }

    private static String binarySms(String userDataHeader, String data) {
        // First octet 0x44 has the 0x40 bit that tells decodeDeliver a user data header is
        // present; PID 00 and DCS 04 give alphabet 1, so the data is 8-bit and its length counts
        // octets, header included, e.g. 12 header octets plus 20 data octets gives "20".
        return "44" + SENDER + "0004" + TIMESTAMP + String.format("%02X", (userDataHeader.length() + data.length()) / 2) + userDataHeader + data;
    }

    @Test
    public void startRefusesWithoutListenerUrlOrSerialPort() {
        // Three modems each miss a different requirement: listener, URL and port all absent, an
        // unparseable URL, then a valid URL with no serial port.
        assertThrows(MmsModemConnectionException.class, () -> new MmsModem().start());
        MmsModem badUrl = new MmsModem();
        badUrl.setEventListener(events);
        badUrl.setMmscUrl("not a url");
        assertThrows(MmsModemConnectionException.class, badUrl::start);
        MmsModem noPort = new MmsModem();
        noPort.setEventListener(events);
        noPort.setMmscUrl("http://127.0.0.1/");
        assertThrows(MmsModemConnectionException.class, noPort::start);
    }

    @Test
    public void startUnlocksTheSimAndStopDisconnects() throws Throwable {
        modem.setSimPinCode("1234");
        modem.start();
        assertTrue(modem.isGprsConnected());
        // The PIN command is the only thing the modem writes during start.
        assertEquals("AT+CPIN=\"1234\"\r", modemOutput.toString("US-ASCII"));
        modem.stop();
        assertFalse(modem.isGprsConnected());
    }

    @Test
    public void fragmentedWapPushDeliversTheReportAndIsCaptured() throws Throwable {
        File capture = File.createTempFile("ppp", ".pcap");
        capture.deleteOnExit();
        modem.setPppCaptureFile(capture.getPath());
        modem.start();
        String push = "010601BE" + MmsPacketTest.DELIVERY_IND;
        // The header parses as ports 0x0B84 and 0x23F0, then concatenation reference 07, 2
        // fragments; the fragment numbered 02 is sent first, so the handler must reassemble out of
        // order.
        cmt(binarySms("0B05040B8423F000030702" + "02", push.substring(40)));
        cmt(binarySms("0B05040B8423F000030702" + "01", push.substring(0, 40)));

        MmsDeliveryIndicationPacket report = events.next(MmsDeliveryIndicationPacket.class);
        // Each fragment reaches onReceivedWapPush on its own, yet only one delivery report
        // results.
        assertEquals(2, events.pushes.size());
        assertEquals("msg-1", report.getMessageId());
        assertEquals("+353871234567", report.getToAddress());
        assertEquals(new Date(1600000000000L), report.getDate());
        assertEquals("Retrieved", report.getStatus());

        // pcap header, one record header, then PPP protocol IP, IPv4 from and to 0.0.0.0, UDP 2948 to 9200
        byte[] file = Files.readAllBytes(capture.toPath());
        // The pcap global header's magic number and version 2.4; bytes 16 to 39, the rest of that
        // header and the record header, are not compared.
        assertEquals("A1B2C3D4000200040000000000000000", HexFormat.of().withUpperCase().formatHex(file, 0, 16));
        // UDP length 0x2E is 46: 8 header octets plus the 38-octet push (4 octets before the
        // 34-octet DELIVERY_IND); IPv4 total length 0x42 is 66, that plus 20.
        assertEquals("0021" + "450000420000000040117AAC0000000000000000" + "0B8423F0002E0000" + push,
                HexFormat.of().withUpperCase().formatHex(file, 40, file.length));
    }

    @Test
    public void textAndOtherBinarySmsReachOnSmsReceived() throws Throwable {
        modem.start();
        // First octet 04 lacks the header bit, and DCS 00 gives alphabet 0, so the user data
        // length 05 counts septets: five characters.
        cmt("04" + SENDER + "0000" + TIMESTAMP + "05E8329BFD06");
        Message sms = events.next(Message.class);
        assertFalse(sms instanceof BinaryMessage);
        assertEquals("+353871234567", sms.getSource());
        assertEquals("hello", sms.getText());

        // The first port is 0x1581, not 0x0B84, so this 8-bit SMS is not treated as a WAP push and
        // reaches onSmsReceived as a BinaryMessage.
        cmt(binarySms("06050415811581", "CAFE"));
        assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE}, events.next(BinaryMessage.class).getBytes());
    }

    @Test
    public void closingTheLineReportsOneFailureAndStops() throws Throwable {
        modem.start();
        network.close();
        events.next(Exception.class);
        assertFalse(modem.isGprsConnected());
        // Checked straight after the first event: exactly one failure is reported when the line
        // closes.
        assertTrue(events.received.isEmpty());
    }

    private void startWithMmsc(ByteArrayOutputStream log) throws Throwable {
        mmsc = new MmscStandIn(0, network, new PrintStream(log, true));
        // The URL is built from getPort() rather than the 0 passed to the constructor.
        modem.setMmscUrl("http://127.0.0.1:" + mmsc.getPort() + "/");
        modem.start();
    }

    @Test
    public void sentMessageComesBackWithItsDeliveryReport() throws Throwable {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        startWithMmsc(log);
        MultipartMimeContent content = new MultipartMimeContent("multipart/mixed");
        content.addPart(new SimpleMimeContent(null, "text/plain", "Greetings".getBytes()));
        content.addPart(new SimpleMimeContent(null, "image/png", new byte[200]));
        MmsMessage message = new MmsMessage("+353871234567", content);
        message.setSubject("Holiday");
        message.setDeliveryReceiptRequested(true);

        MmsSendConfirmationRequestPacket conf = modem.sendMmsMessage(message);
        assertNotNull(conf.getMessageId());

        MmsMessage received = events.next(MmsMessage.class);
        assertEquals("Holiday", received.getSubject());
        assertEquals(conf.getMessageId(), received.getMessageId());
        Iterator parts = ((MultipartMimeContent) received.getContent()).iterateParts();
        assertArrayEquals("Greetings".getBytes(), ((SimpleMimeContent) parts.next()).getData());
        assertArrayEquals(new byte[200], ((SimpleMimeContent) parts.next()).getData());

        MmsDeliveryIndicationPacket report = events.next(MmsDeliveryIndicationPacket.class);
        assertEquals(conf.getMessageId(), report.getMessageId());
        assertEquals("Retrieved", report.getStatus());
        // The MMSC's log shows the acknowledgement and the notification response, whose status
        // matches the delivery report.
        assertTrue(log.toString().contains("MmsAcknowledgeIndicationPacket"));
        assertTrue(log.toString().contains("MmsNotificationResponsePacket{status='Retrieved'}"));
    }

    @Test
    public void mmscRefusalAndAbsenceAreReported() throws Throwable {
        startWithMmsc(new ByteArrayOutputStream());
        MmsMessage noRecipient = new MmsMessage();
        noRecipient.setContent(new SimpleMimeContent(null, "text/plain", "Greetings".getBytes()));
        MmsModemMessageException refused = assertThrows(MmsModemMessageException.class, () -> modem.sendMmsMessage(noRecipient));
        // The exception message is the MMSC's response code in parentheses followed by its
        // response text.
        assertEquals("(3) No recipient: the message has no To address", refused.getMessage());

        mmsc.stop();
        // With the MMSC gone, the same message fails as a connection problem instead of a refusal,
        // so callers can tell the two apart.
        assertThrows(MmsModemConnectionException.class, () -> modem.sendMmsMessage(noRecipient));
    }
}
