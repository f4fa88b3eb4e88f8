package ex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.rules.ExternalResource;

import stub.ChassisStandIn;

/**
 * The chassis stand-in on a free port of this machine for a test class (@ClassRule) or each test
 * (@Rule), with the clients a test connects through it, closed afterwards.
 */
public class ChassisRule extends ExternalResource {

	public ChassisStandIn chassis;
	public int port;
	private final Collection<Client> clients = new ArrayList<Client>();

	@Override
	protected void before() throws IOException {
		chassis = new ChassisStandIn();
		// Port 0 lets the system pick a free port. start returns the port it got, and connect()
		// dials that one.
		port = chassis.start(0);
	}

	@Override
	protected void after() {
		for (Client client : clients) {
			client.close();
		}
		clients.clear();
		try {
			chassis.stop();
		} catch (IOException e) {
		}
	}

	/** A client connected to the stand-in, or to another port of this machine. */
	public Client connect() throws IOException {
		return connect(port);
	}

	public Client connect(int port) throws IOException {
		Client client = new Client();
		client.connect("localhost", Integer.toString(port));
		clients.add(client);
		return client;
	}
}
