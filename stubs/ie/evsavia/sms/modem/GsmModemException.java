// Stand-in for the maker's GSM modem driver, which no registry serves: a failure of the modem.
package ie.evsavia.sms.modem;

public class GsmModemException extends Exception {
    public GsmModemException(String message) {
        super(message);
    }
}
