/*
 * Example: a caller's program, from its start. It opens the modem's device both ways, hands WAP push
 * to a WapPushFragmentationHandler, starts the modem, sends a file as an MMS that asks for a delivery
 * report, then prints every event until the line closes. See README.md for how to run it.
 * Arguments: DEVICE MMSC-URL RECIPIENT FILE CONTENT-TYPE SUBJECT
 */
import ie.evsavia.cellularmms.MmsDeliveryIndicationPacket;
import ie.evsavia.cellularmms.MmsEventListener;
import ie.evsavia.cellularmms.MmsMessage;
import ie.evsavia.cellularmms.MmsModem;
import ie.evsavia.cellularmms.MmsModemException;
import ie.evsavia.cellularmms.WapPushFragmentationHandler;
import ie.evsavia.msg.BinaryMessage;
import ie.evsavia.msg.Message;
import ie.evsavia.sms.gsm.Fragmentation;
import ie.evsavia.vivato.message.MimeContent;
import ie.evsavia.vivato.message.MultipartMimeContent;
import ie.evsavia.vivato.message.SimpleMimeContent;
import ie.evsavia.wapstack.serial.SerialPort;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SendMms {
    public static void main(String[] args) throws Throwable {
        // Log4j writes to the console at WARN and above, so the library's logging does not bury
        // the lines this program prints.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        MmsModem modem = new MmsModem();
        // Created before the listener because onReceivedWapPush below calls it for each push.
        WapPushFragmentationHandler pushHandler = new WapPushFragmentationHandler(modem);
        // Only onConnectionFailure counts this down, so main returns only after the line fails or
        // closes.
        CountDownLatch lineClosed = new CountDownLatch(1);
        // The same device path is opened twice: once as the modem's input, once as its output.
        modem.setSerialPort(new SerialPort(new FileInputStream(args[0]), new FileOutputStream(args[0])));
        modem.setMmscUrl(args[1]);
        modem.setEventListener(new MmsEventListener() {
            public void onMessageReceived(MmsMessage message) {
                System.out.println("Received MMS \"" + message.getSubject() + "\", Message-ID " + message.getMessageId());
                printParts(message.getContent());
            }

            public void onConnectionFailure(Exception e) {
                System.out.println("Connection failure: " + e);
                lineClosed.countDown();
            }

            public void onSmsReceived(Message sms) {
                System.out.println("Received SMS from " + sms.getSource() + ": " + sms.getText());
            }

            public void onReceivedWapPush(BinaryMessage push, Fragmentation fragmentation) {
                // The Fragmentation argument is not used; the handler gets only the push.
                pushHandler.onReceivedWapPush(push);
            }

            public void onDeliveryReceiptReceived(MmsDeliveryIndicationPacket report) {
                System.out.println("Delivery report: " + report.getMessageId() + " to " + report.getToAddress() + " " + report.getStatus());
            }
        });
        // start refuses to run without a listener, an MMSC URL and a serial port, so all three are
        // set before this call.
        modem.start();

        // The whole file is read into memory as the message's single part, typed by args[4].
        MmsMessage message = new MmsMessage(args[2], new SimpleMimeContent(null, args[4], Files.readAllBytes(Paths.get(args[3]))));
        message.setSubject(args[5]);
        message.setDeliveryReceiptRequested(true);
        try {
            // Returns the MMSC's send confirmation, printed by its toString; only
            // MmsModemException is caught, so the program goes on to wait for reports, while any
            // other failure ends main.
            System.out.println("Sent: " + modem.sendMmsMessage(message));
        } catch (MmsModemException e) {
            System.out.println("Not sent: " + e);
        }
        // Keeps main alive while the listener prints incoming MMS, SMS and delivery reports.
        lineClosed.await();
    }

    /**
     * Walks multipart content depth first and prints one line per leaf; every leaf is cast to
     * SimpleMimeContent, so any other kind of content fails the cast.
     */
    private static void printParts(MimeContent content) {
        if (content instanceof MultipartMimeContent) {
            for (Iterator parts = ((MultipartMimeContent) content).iterateParts(); parts.hasNext();) {
                printParts((MimeContent) parts.next());
            }
        } else {
            System.out.println("  part " + content.getContentType() + ", " + ((SimpleMimeContent) content).getDataLength() + " bytes");
        }
    }
}
