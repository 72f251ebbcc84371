// Stand-in for the maker's SMS library, which no registry serves: where one SMS stands in a concatenated message.
package ie.evsavia.sms.gsm;

public class Fragmentation {
    private final int referenceNumber;
    private final int numberOfFragments;
    private final int sequenceNumber;

    public Fragmentation(int referenceNumber, int numberOfFragments, int sequenceNumber) {
        this.referenceNumber = referenceNumber;
        this.numberOfFragments = numberOfFragments;
        this.sequenceNumber = sequenceNumber;
    }

    public int getReferenceNumber() {
        return referenceNumber;
    }

    public int getNumberOfFragments() {
        return numberOfFragments;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String toString() {
        return "Fragmentation{" + sequenceNumber + " of " + numberOfFragments + ", ref=" + referenceNumber + "}";
    }
}
