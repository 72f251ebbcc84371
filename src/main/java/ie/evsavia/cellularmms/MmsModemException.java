/*
 * Common base of the client's checked exceptions; it extends Throwable directly, so catch
 * (Exception) blocks do not catch it.
 */
package ie.evsavia.cellularmms;

public class MmsModemException extends Throwable {
    public MmsModemException() {
    }

    public MmsModemException(String message) {
        super(message);
    }

    public MmsModemException(Throwable cause) {
        super(cause);
    }

    public MmsModemException(String message, Throwable cause) {
        super(message, cause);
    }
}
