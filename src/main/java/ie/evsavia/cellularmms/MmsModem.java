/*
 * Runs an MMS client over one serial link to a GSM modem. start() opens a multiplexer on the port,
 * then puts a WAP stack on virtual port 1 for talking to the MMSC and a GsmModem on virtual port 2
 * for SMS. Incoming SMS pass through SmsReceiver to the event listener, and push SMS for the two
 * port constants are flagged separately. Once the caller has reassembled a push,
 * processReassembledWapPushSms decodes it and either fetches the announced message or reports a
 * delivery receipt. Setters and setEventListener must be called before start.
 */
package ie.evsavia.cellularmms;

import EDU.oswego.cs.dl.util.concurrent.ThreadedExecutor;

import ie.evsavia.msg.BinaryMessage;
import ie.evsavia.msg.ConnectionException;
import ie.evsavia.msg.Message;
import ie.evsavia.msg.Receiver;
import ie.evsavia.msg.ReceiverListener;
import ie.evsavia.sms.gsm.Fragmentation;
import ie.evsavia.sms.gsm.Ports;
import ie.evsavia.sms.gsm.UserDataHeader;
import ie.evsavia.sms.modem.GsmModem;
import ie.evsavia.sms.modem.GsmModemException;
import ie.evsavia.wapstack.WapStack;
import ie.evsavia.wapstack.WapStackException;
import ie.evsavia.wapstack.ip.IpAddress;
import ie.evsavia.wapstack.ip.IpPacket;
import ie.evsavia.wapstack.ip.udp.UdpPacket;
import ie.evsavia.wapstack.ppp.ipcp.IPProtocolPacket;
import ie.evsavia.wapstack.serial.GsmSerialInterface;
import ie.evsavia.wapstack.serial.SerialInterfaceException;
import ie.evsavia.wapstack.serial.SerialPort;
import ie.evsavia.wapstack.serial.multiplex.SerialMultiplexProtocol;
import ie.evsavia.wapstack.serial.multiplex.VirtualSerialPort;
import ie.evsavia.wapstack.util.ByteUtils;
import ie.evsavia.wapstack.wml.RequestSpecificNetworkLayerException;
import ie.evsavia.wapstack.wml.WmlBrowserNetworkLayerException;
import ie.evsavia.wapstack.wsp.WspNetworkLayer;
import ie.evsavia.wapstack.wsp.WspPacket;
import ie.evsavia.wapstack.wsp.WspProtocolException;
import ie.evsavia.wapstack.wsp.WspPushUnconfirmedPacket;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.dgc.VMID;
import java.rmi.server.UID;

import org.apache.log4j.Logger;

/**
 * Starts the connection to the GSM Modem
 */
public class MmsModem {
    private SerialPort serialPort;
    private String accessPointName;
    private String wapGatewayIpAddress;
    private String userAgent;
    private String pppCaptureFile;
    private String simPinCode;
    private String mmscUrl;

    /**
     * Built by start() and null until then; the WAP stack and GSM modem both sit on virtual ports
     * of this multiplexer, so it must stop last.
     */
    private transient SerialMultiplexProtocol serialMultiplexProtocol;
    private transient WapStack wapStack;
    private transient VirtualSerialPort virtualPort1;
    private transient VirtualSerialPort virtualPort2;
    private transient GsmModem gsmModem;
    private transient Logger logger = Logger.getLogger(getClass());

    /**
     * Parsed from mmscUrl in start() and reused for every send, acknowledgement and notify
     * response, so these need a successful start.
     */
    private transient URL mmscUrlChecked;
    private transient MmsEventListener eventListener;

    /**
     * Compared with the source and destination ports in an SMS user data header to pick out push
     * messages, and reused as the UDP ports when a push is recorded into the PPP layer.
     */
    public static final int WAP_PUSH_CONNECTIONLESS_SOURCE = 0xb84;
    public static final int WAP_PUSH_CONNECTIONLESS_DEST = 0x23f0;
    /**
     * Seeded from the clock and incremented once per send, so IDs stay distinct within a run; a
     * seed of 1000 gives "1000" for the first send and "1001" for the next.
     */
    private long transactionId = System.currentTimeMillis();

    /**
     * Starts up the mms client and its constituent subprotocols
     *
     * @throws MmsModemConnectionException
     */
    public void start() throws MmsModemConnectionException {
        // The SMS receiver and push handlers call the listener without a null check, so start
        // refuses to run without one.
        if (eventListener == null) {
            throw new MmsModemConnectionException("Must set event listener before starting");
        }

        try {
            // A malformed MMSC URL fails start before the serial port is touched.
            this.mmscUrlChecked = new URL(mmscUrl);
        } catch (MalformedURLException e) {
            throw new MmsModemConnectionException(e);
        }

        GsmSerialInterface gsi = new GsmSerialInterface(serialPort);
        gsi.setPin(simPinCode);
        connectMultiplexer(gsi);
        // Each later layer runs on the multiplexer, so a failure tears down what is already up in
        // reverse order before rethrowing.
        try {
            connectWapStack();
        } catch (MmsModemConnectionException e) {
            serialMultiplexProtocol.stop();
            throw e;
        }
        try {
            connectGsmModem();
        } catch (MmsModemConnectionException e) {
            wapStack.disconnectFromNetwork();
            serialMultiplexProtocol.stop();
            throw e;
        }
    }

    /**
     * Closes the layers in the reverse order of start; it dereferences all three without checks,
     * so it expects a completed start.
     */
    public void stop() {
        gsmModem.close();
        wapStack.disconnectFromNetwork();
        serialMultiplexProtocol.stop();
    }

    /**
     * Every failure, including unchecked ones, is wrapped so start() reports a single exception
     * type.
     */
    private void connectMultiplexer(GsmSerialInterface gsi) throws MmsModemConnectionException {
        this.serialMultiplexProtocol = new SerialMultiplexProtocol(gsi);
        try {
            serialMultiplexProtocol.start();
        } catch (SerialInterfaceException e) {
            throw new MmsModemConnectionException(e);
        } catch (IOException e) {
            throw new MmsModemConnectionException(e);
        } catch (Throwable t) {
            throw new MmsModemConnectionException(t);
        }
    }

    private void connectGsmModem() throws MmsModemConnectionException {
        try {
            // The port must be connected before its streams are handed to GsmModem, which reads
            // and writes AT traffic on channel 2.
            virtualPort2 = serialMultiplexProtocol.createVirtualPort(2);
            virtualPort2.connect();
            gsmModem = new GsmModem(simPinCode, virtualPort2.getInputStream(), virtualPort2.getOutputStream(), false);
            gsmModem.setReceiverListener(new SmsReceiver());
        } catch (IOException e) {
            throw new MmsModemConnectionException(e);
        } catch (GsmModemException e) {
            throw new MmsModemConnectionException(e);
        } catch (ConnectionException e) {
            throw new MmsModemConnectionException(e);
        } catch (Throwable t) {
            throw new MmsModemConnectionException(t);
        }
    }

    /**
     * Posts a send request and checks the reply. An empty reply gives a null packet, which fails
     * the instanceof test and becomes a connection error. A send-conf with a non-OK code becomes a
     * message error such as "(code) text". Request-specific network failures are treated as the
     * message's fault, and other stack failures as link faults.
     */
    public MmsSendConfirmationRequestPacket sendMmsMessage(MmsMessage message) throws MmsModemConnectionException, MmsModemMessageException {
        try {
            MmsPacket packet = invokeOnServer(new MmsSendRequestPacket(Long.toString(transactionId++), message), mmscUrlChecked);
            if (!(packet instanceof MmsSendConfirmationRequestPacket)) {
                throw new MmsModemConnectionException("MMSC did not respond with send-conf: " + packet);
            }
            MmsSendConfirmationRequestPacket sendConf = (MmsSendConfirmationRequestPacket) packet;
            if (sendConf.getResponseCode() != MmsPacket.RESPONSE_CODE_OK) {
                throw new MmsModemMessageException("(" + sendConf.getResponseCode() + ") " + sendConf.getResponseText());
            }
            return sendConf;
        } catch (RequestSpecificNetworkLayerException e) {
            throw new MmsModemMessageException(e.getMessage(), e);
        } catch (WmlBrowserNetworkLayerException e) {
            throw new MmsModemConnectionException(e.getMessage(), e);
        } catch (WapStackException e) {
            throw new MmsModemConnectionException(e.getMessage(), e);
        }
    }

    /**
     * Returns null for an empty or missing response body, which callers that only need delivery
     * can ignore.
     */
    private MmsPacket invokeOnServer(MmsPacket packet, URL url) throws WmlBrowserNetworkLayerException, WspProtocolException {
        //Send packet to MMSC and decode the response, if any
        byte[] bytes = getWspNetworkLayer().doPost(url, packet.getContentType(), packet.encode()).getBytes();
        if (bytes == null || bytes.length == 0) {
            return null;
        } else {
            return MmsPacket.decode(bytes);
        }
    }

    /**
     * The pushed bytes are logged and recorded into the PPP layer before decoding, so a push that
     * fails to decode still appears in the capture.
     */
    public void processReassembledWapPushSms(byte[] pushMessage) throws MmsModemConnectionException, TemporaryEventListenerException, MmsModemMessageException {
        logger.debug("Processing wap push: " + ByteUtils.hexDump(pushMessage));
        recordWapPushPacket(pushMessage);
        try {
            processPushMessage((WspPushUnconfirmedPacket) WspPacket.decodeSms(pushMessage));
        } catch (WspProtocolException e) {
            throw new MmsModemMessageException(e.getMessage(), e);
        }
    }

    /**
     * Wraps the bytes in a UDP datagram with a null address and the push port constants, then
     * passes it to the PPP layer's recordPacket.
     */
    private void recordWapPushPacket(byte[] recordPacket) {
        IpPacket ip = new UdpPacket(IpAddress.NULL_ADDRESS,
                WAP_PUSH_CONNECTIONLESS_SOURCE,
                WAP_PUSH_CONNECTIONLESS_DEST,
                recordPacket
        ).createIpPacket();
        IPProtocolPacket packet = new IPProtocolPacket(ip);
        wapStack.getPppProtocol().recordPacket(packet);
    }

    /**
     * Notification pushes start a fetch, delivery reports go to the listener, and any other MMS
     * type is only logged.
     */
    public void processPushMessage(WspPushUnconfirmedPacket packet) throws WspProtocolException, TemporaryEventListenerException, MmsModemConnectionException, MmsModemMessageException {
        MmsPacket mms = MmsPacket.decode(packet.getData());
        if (mms instanceof MmsNotificationIndicationPacket) {
            fetchMmsMessage((MmsNotificationIndicationPacket) mms);
        } else if (mms instanceof MmsDeliveryIndicationPacket) {
            MmsDeliveryIndicationPacket d = (MmsDeliveryIndicationPacket) mms;
            logger.debug("Message " + d.getMessageId() + " to " + d.getToAddress() + " was " + d.getStatus() + " on " + d.getDate());
            eventListener.onDeliveryReceiptReceived(d);
        } else {
            logger.warn("Received push that wasn't notify-ind: " + mms);
        }
    }

    /**
     * Fetches the message with a GET on the notified content location, expects a retrieve-conf,
     * and passes the message to the listener. Only after that does it send the acknowledgement and
     * the notify response. If the listener throws, neither is sent. A malformed content location
     * falls into the generic catch and becomes a connection error.
     */
    void fetchMmsMessage(MmsNotificationIndicationPacket packet) throws MmsModemConnectionException, TemporaryEventListenerException, MmsModemMessageException {
        try {
            logger.info("Received Mms notification: " + packet);
            String contentLocation = packet.getContentLocation();
            URL url = new URL(contentLocation);
            MmsPacket retrieve = MmsPacket.decode(getWspNetworkLayer().doGet(url).getBytes());
            if (!(retrieve instanceof MmsRetrieveConfPacket)) {
                throw new MmsModemConnectionException("Expected a retrieve-conf packet, but got " + retrieve);
            }
            MmsRetrieveConfPacket receivedMessage = (MmsRetrieveConfPacket) retrieve;
            MmsMessage message = receivedMessage.getMessage();
            eventListener.onMessageReceived(message);

            // If Transaction-ID is present, a m-acknowledge.ind PDU shall be sent
            // to MMSC with the same X-Mms-Transaction-ID.
            if (receivedMessage.getTransactionId() != null) {
                // The acknowledgement uses the retrieve-conf's transaction ID, while the notify
                // response below uses the notification's own ID.
                invokeOnServer(new MmsAcknowledgeIndicationPacket(receivedMessage.getTransactionId()), mmscUrlChecked);
            }

            // A m-notifyresp.ind PDU shall be sent to MMSC with the
            // X-Mms-Status field with value "Retrieved".
            invokeOnServer(new MmsNotificationResponsePacket(packet.getTransactionId(), "Retrieved"), mmscUrlChecked);
        } catch (MmsModemConnectionException e) {
            throw e;
        } catch (TemporaryEventListenerException e) {
            throw e;
        } catch (RequestSpecificNetworkLayerException e) {
            throw new MmsModemMessageException(e.getMessage(), e);
        } catch (WmlBrowserNetworkLayerException e) {
            throw new MmsModemConnectionException(e.getMessage(), e);
        } catch (Exception e) {
            throw new MmsModemConnectionException(e.getMessage(), e);
        }
    }

    private WspNetworkLayer getWspNetworkLayer() {
        return wapStack.getWspNetworkLayer();
    }

    /**
     * Runs on the modem's callback path; it returns true once an event is dispatched and false if
     * the listener throws.
     */
    private class SmsReceiver implements ReceiverListener {
        public boolean received(Receiver receiver, Exception e, Message message) {
            try {
                // A non-null exception means the modem link failed, so the whole client is shut
                // down rather than the event being dispatched.
                if (e != null) {
                    logger.error("Gsm modem threw an error. Closing up", e);
                    onConnectionError(e);
                    return true;
                }
                boolean handled = false;
                if (message instanceof BinaryMessage) {
                    BinaryMessage binary = (BinaryMessage) message;
                    UserDataHeader udh = (UserDataHeader) message.getAttribute("sms.UserDataHeader");
                    Ports ports = (udh == null) ? null : udh.getPorts();
                    // Both ports must match; binary SMS to other ports, and messages without a
                    // header, fall through to onSmsReceived.
                    if (ports != null && ports.getSrc() == WAP_PUSH_CONNECTIONLESS_SOURCE && ports.getDest() == WAP_PUSH_CONNECTIONLESS_DEST) {
                        logger.debug("Received sms to wap push ports");
                        handled = true;
                        Fragmentation frag = udh.getFragmentation();
                        eventListener.onReceivedWapPush(binary, frag);
                    }
                }
                if (!handled) {
                    eventListener.onSmsReceived(message);
                }
                return true;
            } catch (Throwable t) {
                logger.warn("While processing gsmModem event", t);
                return false;
            }
        }
    }

    /**
     * Shutdown and the failure callback run on a new thread, so the receiver callback returns
     * without waiting for stop().
     */
    private void onConnectionError(final Exception ex) {
        try {
            new ThreadedExecutor().execute(new Runnable() {
                public void run() {
                    logger.warn("Closing connection due to exception", ex);
                    stop();
                    eventListener.onConnectionFailure(ex);
                }
            });
        } catch (InterruptedException e) {
            logger.error("Could not schedule to close mms modem", e);
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * All settings are copied onto the stack before connectToNetwork, which brings up packet data
     * over virtual port 1.
     */
    private void connectWapStack() throws MmsModemConnectionException {
        try {
            virtualPort1 = serialMultiplexProtocol.createVirtualPort(1);
            wapStack = new WapStack(virtualPort1);
            wapStack.setAccessPointName(accessPointName);
            wapStack.setSimPinCode(simPinCode);
            wapStack.setUserAgent(userAgent);
            wapStack.setPppCaptureFileName(pppCaptureFile);
            wapStack.setWapGatewayAddress(wapGatewayIpAddress);
            wapStack.connectToNetwork();
        } catch (WapStackException e) {
            throw new MmsModemConnectionException(e);
        } catch (Throwable t) {
            throw new MmsModemConnectionException(t);
        }
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public void setSerialPort(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    public String getAccessPointName() {
        return accessPointName;
    }

    public void setAccessPointName(String accessPointName) {
        this.accessPointName = accessPointName;
    }

    public String getWapGatewayIpAddress() {
        return wapGatewayIpAddress;
    }

    public void setWapGatewayIpAddress(String wapGatewayIpAddress) {
        this.wapGatewayIpAddress = wapGatewayIpAddress;
    }

    public String getSimPinCode() {
        return simPinCode;
    }

    public void setSimPinCode(String simPinCode) {
        this.simPinCode = simPinCode;
    }

    public String getMmscUrl() {
        return mmscUrl;
    }

    public void setMmscUrl(String mmscUrl) {
        this.mmscUrl = mmscUrl;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getPppCaptureFile() {
        return pppCaptureFile;
    }

    public void setPppCaptureFile(String pppCaptureFile) {
        this.pppCaptureFile = pppCaptureFile;
    }

    public void setEventListener(MmsEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public GsmModem getGsmModem() {
        return gsmModem;
    }

    /**
     * Reports false before start, when no stack exists yet.
     */
    public boolean isGprsConnected() {
        if (wapStack == null) {
            return false;
        } else {
            return wapStack.getPppProtocol().isConnected();
        }
    }

    /**
     * Prints a fresh VMID and UID; it never touches the modem.
     */
    public static void main(String[] args) {
        System.out.println(new VMID());
        System.out.println(new UID());
    }
}
