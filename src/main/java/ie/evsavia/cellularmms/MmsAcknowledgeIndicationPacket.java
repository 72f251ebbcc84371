package ie.evsavia.cellularmms;

public class MmsAcknowledgeIndicationPacket extends MmsPacket {

	public MmsAcknowledgeIndicationPacket(String transactionId) {
		// This class adds no fields of its own.
		super(MESSAGE_TYPE_ACKNOWLEDGE_IND, transactionId);
	}

	public String toString() {
		return super.toString() + " :: " + "MmsAcknowledgeIndicationPacket{" + "}";
	}

}
