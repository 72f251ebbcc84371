/*
 * Stand-in for the maker's WAP stack, which no registry serves. PPP, WTP and the WSP gateway are
 * not rebuilt: connecting only marks the PPP link up and starts its capture file, and WSP requests
 * go to the MMSC over HTTP (the WAP 2.0 path). The access point, gateway and PIN are kept as given.
 */
package ie.evsavia.wapstack;

import ie.evsavia.wapstack.ppp.PppProtocol;
import ie.evsavia.wapstack.serial.multiplex.VirtualSerialPort;
import ie.evsavia.wapstack.wsp.WspNetworkLayer;

public class WapStack {
    private final VirtualSerialPort port;
    private final PppProtocol pppProtocol = new PppProtocol();
    private String accessPointName;
    private String simPinCode;
    private String userAgent;
    private String pppCaptureFileName;
    private String wapGatewayAddress;

    public WapStack(VirtualSerialPort port) {
        this.port = port;
    }

    public void setAccessPointName(String accessPointName) {
        this.accessPointName = accessPointName;
    }

    public void setSimPinCode(String simPinCode) {
        this.simPinCode = simPinCode;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setPppCaptureFileName(String pppCaptureFileName) {
        this.pppCaptureFileName = pppCaptureFileName;
    }

    public void setWapGatewayAddress(String wapGatewayAddress) {
        this.wapGatewayAddress = wapGatewayAddress;
    }

    public void connectToNetwork() throws WapStackException {
        pppProtocol.connect(pppCaptureFileName);
    }

    public void disconnectFromNetwork() {
        pppProtocol.disconnect();
    }

    public PppProtocol getPppProtocol() {
        return pppProtocol;
    }

    public WspNetworkLayer getWspNetworkLayer() {
        return new WspNetworkLayer(userAgent);
    }
}
