package ie.evsavia.cellularmms;

public class MmsAcknowledgeIndicationPacket extends MmsPacket {

	public MmsAcknowledgeIndicationPacket(String transactionId) {
		// Type code 5; this class adds no fields of its own.
		super(5, transactionId);
	}

	public String toString() {
		return super.toString() + " :: " + "MmsAcknowledgeIndicationPacket{" + "}";
	}

}
