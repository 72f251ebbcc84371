/*
 * Checks MmsPacket encoding and decoding against hex PDUs. text() turns a string into the hex of
 * its ASCII bytes plus the 0x00 terminator, and decode() parses hex before handing it to
 * MmsPacket.decode; DELIVERY_IND is shared with MmsModemTest, which wraps it in a WAP push. The
 * tests round-trip a fully populated message through retrieve-conf and send-req, decode hand-built
 * PDUs field by field, check that a wrong first header or version is refused, and check that
 * message size adds up data in nested parts.
 */
package ie.evsavia.cellularmms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ie.evsavia.vivato.message.MultipartMimeContent;
import ie.evsavia.vivato.message.SimpleMimeContent;
import ie.evsavia.wapstack.wsp.WspProtocolException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.Iterator;

import org.junit.Test;

public class MmsPacketTest {
    /** m-delivery.ind (MMS encapsulation 1.0 6.6): Message-ID msg-1, To, Date 1600000000 s, Status Retrieved. */
    static final String DELIVERY_IND = "8C86" + "8D90" + "8B" + text("msg-1") + "97" + text("+353871234567") + "85045F5E1000" + "9581";

    static String text(String text) {
        // For example "Hi" becomes "486900".
        return HexFormat.of().withUpperCase().formatHex(text.getBytes(StandardCharsets.US_ASCII)) + "00";
    }

    static MmsPacket decode(String hex) throws WspProtocolException {
        return MmsPacket.decode(HexFormat.of().parseHex(hex));
    }

    /**
     * Sets every header the round trip compares; both parts share the id "t1", and the 300-octet
     * picture is filled with 0xA5 so that lost data cannot pass as zeros.
     */
    private static MmsMessage message(String contentType) {
        MultipartMimeContent content = new MultipartMimeContent(contentType);
        content.addPart(new SimpleMimeContent("t1", "application/smil", "<smil/>".getBytes()));
        byte[] picture = new byte[300];
        Arrays.fill(picture, (byte) 0xA5);
        content.addPart(new SimpleMimeContent("t1", "image/jpeg", picture));
        MmsMessage message = new MmsMessage("+353871234567", content);
        message.addRecipientTo("alice@example.org");
        message.addRecipientCc("bob@example.org");
        message.addRecipientBcc("carol@example.org");
        message.setSubject("Holiday");
        message.setMessageClass(MmsMessage.MESSAGECLASS_INFORMATIONAL);
        message.setPriority(MmsMessage.PRIORITY_HIGH);
        message.setDeliveryReceiptRequested(true);
        message.setReadReceiptRequested(true);
        return message;
    }

    @Test
    public void retrieveConfAndSendRequestRoundTrip() throws Exception {
        MmsMessage sent = message("multipart/related");
        sent.setMessageId("msg-7");
        sent.setDate(new Date(1600000000000L));
        // The cast checks that decoding this encoding yields a retrieve-conf packet again.
        MmsRetrieveConfPacket packet = (MmsRetrieveConfPacket) MmsPacket.decode(new MmsRetrieveConfPacket("t1", sent).encode());
        MmsMessage received = packet.getMessage();
        assertEquals("t1", packet.getTransactionId());
        assertEquals(sent.getToAddresses(), received.getToAddresses());
        assertEquals(sent.getCcAddresses(), received.getCcAddresses());
        assertEquals("Holiday", received.getSubject());
        assertEquals("Informational", received.getMessageClass());
        assertEquals("High", received.getPriority());
        assertTrue(received.isDeliveryReceiptRequested() && received.isReadReceiptRequested());
        assertEquals("msg-7", received.getMessageId());
        assertEquals(sent.getDate(), received.getDate());
        // The multipart/related type the test set comes back in its WAP form.
        assertEquals("application/vnd.wap.multipart.related", received.getContent().getContentType());
        Iterator sentParts = ((MultipartMimeContent) sent.getContent()).iterateParts();
        Iterator receivedParts = ((MultipartMimeContent) received.getContent()).iterateParts();
        // The message built above has exactly two parts, compared by type and data.
        for (int i = 0; i < 2; i++) {
            SimpleMimeContent expected = (SimpleMimeContent) sentParts.next(), actual = (SimpleMimeContent) receivedParts.next();
            assertEquals(expected.getContentType(), actual.getContentType());
            assertArrayEquals(expected.getData(), actual.getData());
        }

        // A send-req has no getter for its message: its description holds every field and part
        MmsSendRequestPacket request = new MmsSendRequestPacket("t1", message("application/vnd.wap.multipart.mixed"));
        assertEquals(request.toString(), MmsPacket.decode(request.encode()).toString());
    }

    @Test
    public void decodesPdusWrittenFromTheSpecs() throws Exception {
        // m-notification.ind with a relative expiry of a day, a header the table lacks, then Subject
        MmsNotificationIndicationPacket notification = (MmsNotificationIndicationPacket) decode("8C82" + "98" + text("t42") + "8D90"
                + "890F80" + text("+353871234567") + "8A80" + "8E0201F4" + "88058103015180" + "83" + text("http://mmsc/m1")
                + "B502AABB" + "96" + text("Hi"));
        // Taken after decoding, so the decoded relative expiry must land within a minute of now
        // plus a day.
        long expiry = System.currentTimeMillis() + 86400000L;
        assertEquals("t42", notification.getTransactionId());
        assertEquals("+353871234567", notification.getFrom());
        assertEquals("Personal", notification.getMessageClass());
        assertEquals(500, notification.getMessageSize());
        assertTrue(Math.abs(notification.getExpiryTime().getTime() - expiry) < 60000);
        assertEquals("http://mmsc/m1", notification.getContentLocation());
        assertEquals("Hi", notification.getSubject());

        // m-send.conf: Error-sending-address-unresolved, the text tagged with the charset utf-8
        MmsSendConfirmationRequestPacket conf = (MmsSendConfirmationRequestPacket) decode("8C81" + "98" + text("t1") + "8D90"
                + "9284" + "9308EA" + text("Bad to"));
        assertEquals(4, conf.getResponseCode());
        assertEquals("Bad to", conf.getResponseText());

        MmsDeliveryIndicationPacket delivery = (MmsDeliveryIndicationPacket) decode(DELIVERY_IND);
        assertEquals("msg-1", delivery.getMessageId());
        assertEquals("+353871234567", delivery.getToAddress());
        assertEquals(new Date(1600000000000L), delivery.getDate());
        assertEquals(MmsPacket.STATUS_RETRIEVED, delivery.getStatus());
    }

    @Test
    public void decodeRefusesAnotherFirstHeaderOrVersion() {
        // The version header comes before the message type, which must be first.
        assertThrows(WspProtocolException.class, () -> decode("8D90" + "8C80"));
        // Version octet 0x91 differs from the 0x90 every accepted PDU here carries.
        assertThrows(WspProtocolException.class, () -> decode("8C80" + "98" + text("t") + "8D91"));
    }

    @Test
    public void messageSizeCountsNestedParts() {
        MultipartMimeContent inner = new MultipartMimeContent("multipart/alternative");
        inner.addPart(new SimpleMimeContent(null, "text/plain", new byte[50]));
        MultipartMimeContent outer = new MultipartMimeContent("multipart/mixed");
        outer.addPart(new SimpleMimeContent(null, "text/plain", new byte[100]));
        outer.addPart(new SimpleMimeContent(null, "image/png", new byte[250]));
        outer.addPart(inner);
        // Data lengths add up across nesting: 100 + 250 + the inner part's 50 = 400.
        assertEquals(400, new MmsMessage("+353871234567", outer).getMessageSize());
    }
}
