package wifimodel;

/**
 * One internet connection behind a Wi-Fi network: its name and the provider that serves it.
 */
public class InetConnection {

	public String name;
	public String providerId;
}
