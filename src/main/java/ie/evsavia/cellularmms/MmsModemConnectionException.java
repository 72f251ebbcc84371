/*
 * Signals a failure of the modem link or the MMSC exchange as a whole, as opposed to one message.
 */
package ie.evsavia.cellularmms;

public class MmsModemConnectionException extends MmsModemException {

    public MmsModemConnectionException() {
    }

    public MmsModemConnectionException(String message) {
        super(message);
    }

    public MmsModemConnectionException(Throwable cause) {
        super(cause);
    }

    public MmsModemConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
