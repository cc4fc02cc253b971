package wifimodel;

/**
 * A ticket for a Wi-Fi network: requested for a network from a provider and owned by a contact; the
 * backend answers with its code and the ids of the place it is valid at.
 */
public class WiTicket {

	public static enum Status {
		ACTIVE(1), INACTIVE(0);

		public final int id;

		Status(int id) {
			this.id = id;
		}
	}

	public String id;
	public String name;
	public String type;
	public String provider;
	public String comment;
	public String owner;
	public String expires;
	public String code;
	public String destinationId;
	public String partnerId;
	public String businessId;
	public String wifiId;
	public String wifiConnId;
	public String providerId;

	/** The id ObjBox stores the ticket under (ObjectDatabase.putObjectWithStamp). */
	public String getId() {
		return id;
	}
}
