/*
 * Signals that a single MMS message was rejected or could not be decoded, such as a send-conf with
 * a non-OK response code.
 */
package ie.evsavia.cellularmms;

public class MmsModemMessageException extends MmsModemException {
    public MmsModemMessageException() {
    }

    public MmsModemMessageException(String message) {
        super(message);
    }

    public MmsModemMessageException(Throwable cause) {
        super(cause);
    }

    public MmsModemMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
