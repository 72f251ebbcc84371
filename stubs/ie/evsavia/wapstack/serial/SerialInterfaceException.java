// Stand-in for the maker's serial library, which no registry serves: a line that can't be used.
package ie.evsavia.wapstack.serial;

public class SerialInterfaceException extends Exception {
    public SerialInterfaceException(String message) {
        super(message);
    }
}
