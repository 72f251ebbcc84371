/*
 * MMSC stand-in: an operator's MMS relay/server can't be had here, so this small HTTP server on a
 * loopback port plays it, with this library's own packet classes. It takes an m-send.req, stores
 * the message and answers an m-send.conf; notifies the one SMS line it was given of every message,
 * as an m-notification.ind in a WSP push sent as +CMT lines of 8-bit SMS-DELIVER PDUs; answers a
 * GET of the notified location with the m-retrieve.conf; prints each m-acknowledge.ind and
 * m-notifyresp.ind, and after a notifyresp of Retrieved notifies the line of an m-delivery.ind when
 * the message asked for one.
 * Run: java mmsc.MmscStandIn PORT SMS-LINE (the far side of the modem's line, a tty for instance)
 */
package mmsc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ie.evsavia.cellularmms.MmsEncodingHeaders;
import ie.evsavia.cellularmms.MmsMessage;
import ie.evsavia.cellularmms.MmsNotificationIndicationPacket;
import ie.evsavia.cellularmms.MmsNotificationResponsePacket;
import ie.evsavia.cellularmms.MmsPacket;
import ie.evsavia.cellularmms.MmsRetrieveConfPacket;
import ie.evsavia.cellularmms.MmsSendConfirmationRequestPacket;
import ie.evsavia.cellularmms.MmsSendRequestPacket;
import ie.evsavia.wapstack.util.ByteUtils;
import ie.evsavia.wapstack.wsp.ContentTypes;
import ie.evsavia.wapstack.wsp.HeaderFieldNames;
import ie.evsavia.wapstack.wsp.WspDecoder;
import ie.evsavia.wapstack.wsp.WspEncodedHeader;
import ie.evsavia.wapstack.wsp.WspEncoder;
import ie.evsavia.wapstack.wsp.WspPacket;
import ie.evsavia.wapstack.wsp.WspProtocolException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MmscStandIn {
    private static final HeaderFieldNames HEADERS = MmsEncodingHeaders.getMmsHeaders();
    private static final int RESPONSE_MESSAGE_FORMAT_CORRUPT = 0x03;
    private static final int STATUS_RETRIEVED = 0x01;
    private static final long EXPIRY_SECONDS = 7 * 24 * 3600;
    /** The originator of the notifications: 4 digits, type unknown, short code 6672 in semi-octets. */
    private static final byte[] ORIGINATOR = {0x04, (byte) 0x81, 0x66, 0x27};
    /** Push data an SMS, after a user data header with ports and concatenation. */
    private static final int SMS_DATA = 128;

    private final HttpServer server;
    private final OutputStream line;
    private final PrintStream log;
    private final Map<String, MmsMessage> messages = new ConcurrentHashMap<String, MmsMessage>();
    private final Map<String, MmsMessage> notified = new ConcurrentHashMap<String, MmsMessage>();
    private long transactionId = System.currentTimeMillis();
    private int reference;

    /**
     * Listens on the loopback port (0 for any free one), notifies the line, and prints to the log.
     */
    public MmscStandIn(int port, OutputStream line, PrintStream log) throws IOException {
        this.line = line;
        this.log = log;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MmscStandIn mmsc = new MmscStandIn(Integer.parseInt(args[0]), new FileOutputStream(args[1]), System.out);
        System.out.println("MMSC stand-in at http://127.0.0.1:" + mmsc.getPort() + "/, notifying " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                String path = exchange.getRequestURI().getPath();
                MmsMessage message = messages.get(path.substring(path.lastIndexOf('/') + 1));
                if (message == null) {
                    answer(exchange, 404, new byte[0]);
                } else {
                    answer(exchange, 200, new MmsRetrieveConfPacket(nextTransactionId(), message).encode());
                }
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            MmsPacket packet = MmsPacket.decode(body);
            log.println("MMSC received " + packet);
            if (packet instanceof MmsSendRequestPacket) {
                // The retrieve-conf reads the same headers and content that a send-req carries
                WspDecoder decoder = new WspDecoder(body);
                readUntil(decoder, "X-Mms-MMS-Version");
                MmsMessage message = new MmsRetrieveConfPacket(packet.getTransactionId(), decoder).getMessage();
                if (message.getToAddresses().isEmpty()) {
                    answer(exchange, 200, sendConf(packet, RESPONSE_MESSAGE_FORMAT_CORRUPT, null, "No recipient: the message has no To address"));
                    return;
                }
                message.setMessageId(UUID.randomUUID().toString());
                message.setDate(new Date());
                // Recipients are not shown the Bcc addresses
                message.getBccAddresses().clear();
                messages.put(message.getMessageId(), message);
                answer(exchange, 200, sendConf(packet, MmsPacket.RESPONSE_CODE_OK, message.getMessageId(), null));
                notifyOf(message, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/mms/" + message.getMessageId());
            } else {
                MmsMessage message = packet instanceof MmsNotificationResponsePacket ? notified.remove(packet.getTransactionId()) : null;
                boolean report = message != null && message.isDeliveryReceiptRequested()
                        && Integer.valueOf(STATUS_RETRIEVED).equals(readUntil(new WspDecoder(body), "X-Mms-Status").getValue().getSpecialCode());
                answer(exchange, 200, new byte[0]);
                if (report) {
                    push(deliveryInd(message));
                }
            }
        } catch (WspProtocolException e) {
            log.println("MMSC refused a PDU: " + e.getMessage());
            answer(exchange, 400, new byte[0]);
        }
    }

    private static WspEncodedHeader readUntil(WspDecoder decoder, String name) throws WspProtocolException {
        WspEncodedHeader header;
        do {
            header = HEADERS.readHeader(decoder);
        } while (!name.equals(header.getName()));
        return header;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", MmsPacket.MMS_CONTENTTYPE);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * MmsSendConfirmationRequestPacket encodes its common headers only; the status and the rest follow.
     */
    private static byte[] sendConf(MmsPacket request, int status, String messageId, String text) {
        WspEncoder conf = new WspEncoder();
        conf.write(new MmsSendConfirmationRequestPacket(request.getTransactionId()).encode());
        conf.write(HEADERS.encodeHeader("X-Mms-Response-Status", status));
        if (messageId != null) {
            conf.write(HEADERS.encodeHeader("Message-ID", messageId));
        }
        if (text != null) {
            conf.write(HEADERS.encodeHeader("X-Mms-Response-Text", text));
        }
        return conf.getBytes();
    }

    /**
     * The one line stands for every recipient, and its modem is the only sender, so the
     * notification names the recipient as its sender too.
     */
    private void notifyOf(MmsMessage message, String contentLocation) throws IOException {
        MmsNotificationIndicationPacket notification = new MmsNotificationIndicationPacket(nextTransactionId());
        notification.setFrom((String) message.getToAddresses().iterator().next());
        notification.setMessageClass(message.getMessageClass() == null ? MmsMessage.MESSAGECLASS_PERSONAL : message.getMessageClass());
        notification.setMessageSize(message.getMessageSize());
        notification.setExpiryRelativeSeconds(EXPIRY_SECONDS);
        notification.setContentLocation(contentLocation);
        notification.setSubject(message.getSubject());
        notified.put(notification.getTransactionId(), message);
        push(notification.encode());
    }

    private static byte[] deliveryInd(MmsMessage message) {
        WspEncoder delivery = new WspEncoder();
        delivery.write(HEADERS.encodeHeader("X-Mms-Message-Type", MmsPacket.MESSAGE_TYPE_DELIVERY_IND));
        delivery.write(HEADERS.encodeHeader("X-Mms-MMS-Version", MmsPacket.MMS_VERSION_CODE));
        delivery.write(HEADERS.encodeHeader("Message-ID", message.getMessageId()));
        delivery.write(HEADERS.encodeHeader("To", (String) message.getToAddresses().iterator().next()));
        WspEncoder date = new WspEncoder();
        date.writeLongInteger(System.currentTimeMillis() / 1000);
        delivery.write(HEADERS.encodeHeader("Date", date.getBytes()));
        delivery.write(HEADERS.encodeHeader("X-Mms-Status", STATUS_RETRIEVED));
        return delivery.getBytes();
    }

    /**
     * A WSP push of the MMS PDU (WAP-230 8.2.4.1), in as many 8-bit SMS-DELIVER PDUs (3GPP TS
     * 23.040 9.2.2.1) as it takes, each with the WAP push ports and, when there are several, the
     * concatenation element.
     */
    private synchronized void push(byte[] mms) throws IOException {
        int id = ++reference & 0xFF;
        WspEncoder push = new WspEncoder();
        push.writeUint8(id);
        push.writeUint8(WspPacket.PDU_TYPE_PUSH);
        byte[] contentType = ContentTypes.getInstance().getContentTypeEncoding(MmsPacket.MMS_CONTENTTYPE).getBytes();
        push.writeUintvar(contentType.length);
        push.write(contentType);
        push.write(mms);
        byte[] pdu = push.getBytes();
        int parts = (pdu.length + SMS_DATA - 1) / SMS_DATA;
        for (int part = 0; part < parts; part++) {
            byte[] data = Arrays.copyOfRange(pdu, part * SMS_DATA, Math.min(pdu.length, (part + 1) * SMS_DATA));
            WspEncoder sms = new WspEncoder();
            sms.writeUint8(0x00); // no service centre address
            sms.writeUint8(0x44); // SMS-DELIVER, no more messages, user data header
            sms.write(ORIGINATOR);
            sms.writeUint8(0x00); // protocol identifier
            sms.writeUint8(0x04); // 8-bit data
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            for (int field : new int[] {now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth(), now.getHour(), now.getMinute(), now.getSecond(), 0}) {
                sms.writeUint8(field % 10 << 4 | field / 10);
            }
            int headerLength = parts > 1 ? 11 : 6;
            sms.writeUint8(1 + headerLength + data.length);
            sms.writeUint8(headerLength);
            sms.write(new byte[] {0x05, 0x04, 0x0B, (byte) 0x84, 0x23, (byte) 0xF0});
            if (parts > 1) {
                sms.write(new byte[] {0x00, 0x03, (byte) id, (byte) parts, (byte) (part + 1)});
            }
            sms.write(data);
            byte[] tpdu = sms.getBytes();
            line.write(("+CMT: ," + (tpdu.length - 1) + "\r\n" + ByteUtils.hexDump(tpdu) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        line.flush();
    }

    private synchronized String nextTransactionId() {
        return Long.toString(transactionId++);
    }
}
