/*
 * Checks the rules beneath the sign-in screens: ConnectionInfo's string round trip, PinAuthTask's
 * server version gate, the answers a local Relay gives to RendezConnector and ApiConnector, and
 * the PIN history on the Connection screen. The version and relay tests register PcServer
 * instances on a Relay inside a LocalServer and call the connectors directly. The history test
 * drives the whole app through ZimlyHost with two started PCs.
 */
package com.tortetro.zimly.ui.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbezo.zimly.R;
import com.tortetro.zimly.App;
import com.tortetro.zimly.host.LocalServer;
import com.tortetro.zimly.host.PcServer;
import com.tortetro.zimly.host.Relay;
import com.tortetro.zimly.host.ZimlyHost;
import com.tortetro.zimly.network.ApiConnector;
import com.tortetro.zimly.network.RendezConnector;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the sign-in rests on: the saved connection, the server version gate, the PIN history, the relay's answers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void connectionInfoReadsBackWhatItWrites() throws Exception {
		// Account and email are null so the round trip shows that nulls come back as null.
		ConnectionInfo info = new ConnectionInfo(null, "token-1", null, 3, new Server("id-1", "Den PC", "3.29.318"));
		info.enable = false;
		info.isOnline = true;

		// The string form is what gets parsed back, so writing it again must give the same string.
		ConnectionInfo back = new ConnectionInfo(info.toString());
		assertEquals(info.toString(), back.toString());
		assertNull(back.account);
		assertNull(back.email);
		assertEquals(3, back.type);
		assertEquals("Den PC", back.server.name);
		assertFalse(back.enable);
		// isOnline was set to true but reads back false, which shows it is left out of the string.
		assertFalse("the online state is not kept", back.isOnline);
	}

	@Test
	public void onlyAServerNewerThan324IsTaken() throws Exception {
		Relay relay = LocalServer.start().handler(Relay.class);
		PcServer old = new PcServer(folder.newFolder("Old"));
		// The versions sit on both sides of the gate: 3.24.999 is refused, 3.25.000 is taken, and
		// 3.5 is too short to check.
		old.version = "3.24.999";
		PcServer current = new PcServer(folder.newFolder("Current"));
		current.version = "3.25.000";
		PcServer shortVersion = new PcServer(folder.newFolder("Short"));
		shortVersion.version = "3.5";

		// doInBackground is called directly, so the task runs at once on the test thread.
		assertEquals(ConnectionActivity.PinAuthTask.RESULT_ERROR_NO_SERVER,
				(int) new ConnectionActivity.PinAuthTask(new PinInfo(relay.register(old, null), "", null)).doInBackground());
		ConnectionActivity.PinAuthTask task = new ConnectionActivity.PinAuthTask(
				new PinInfo(relay.register(current, null), "", null));
		assertEquals(ConnectionActivity.PinAuthTask.RESULT_OK, (int) task.doInBackground());
		// mServers holds the servers that passed the gate.
		assertEquals(current.id, task.mServers.get(0).id);
		assertEquals("a version shorter than four characters is a server error, not a crash",
				ConnectionActivity.PinAuthTask.RESULT_ERROR_SERVER,
				(int) new ConnectionActivity.PinAuthTask(new PinInfo(relay.register(shortVersion, null), "", null)).doInBackground());
	}

	@Test
	public void relayRefusesWhatItCannotMatch() throws Exception {
		Relay relay = LocalServer.start().handler(Relay.class);
		// register returns the PIN it hands out for this PC, here protected by the passcode 4321.
		String pin = relay.register(new PcServer(folder.newFolder("Den PC")), "4321");

		// Picks a PIN sure to differ from the registered one, using 000001 if the registered PIN
		// is 000000.
		assertEquals("PIN_NOT_FOUND", status(RendezConnector.authenticateWithPin(App.sDeviceId, "000000".equals(pin)
				? "000001" : "000000", null)));
		assertEquals("PASSCODE_NOT_MATCHED", status(RendezConnector.authenticateWithPin(App.sDeviceId, pin, null)));
		assertEquals("OK", status(RendezConnector.authenticateWithPin(App.sDeviceId, pin, "4321")));
		// An empty token is refused for a known service, while an unknown service name gets its
		// own status.
		assertEquals("INVALID_ACCESS_TOKEN", status(RendezConnector.authenticate(App.sDeviceId, "facebook", "")));
		assertEquals("UNKNOWN_SERVICE", status(RendezConnector.authenticate(App.sDeviceId, "myspace", "t")));
		ArrayList<Server> servers = new ArrayList<>();
		// A refused token gives -1 and leaves the list empty.
		assertEquals(-1, RendezConnector.getStreamingServers("not-a-token", servers));
		assertTrue(servers.isEmpty());
		// An address the mail API rejects gives null; an accepted one gives its confirmation text.
		assertNull("the mail API refuses a bad address", ApiConnector.sendEmail("nobody", "me", "Hi", "Text"));
		assertEquals("sent to ivo@example.com", ApiConnector.sendEmail("ivo@example.com", "me", "Hi", "Text"));
	}

	/**
	 * Each relay answer is JSON, and only its status field is compared.
	 */
	private static String status(String answer) throws Exception {
		return new JSONObject(answer).getString("status");
	}

	@Test
	public void pinHistoryKeepsTheNewestFirstOnceEachAndLosesADeletedRow() throws Exception {
		ZimlyHost host = new ZimlyHost(folder.newFolder("Phone"));
		String den = host.startPc(folder.newFolder("Den PC"), null);
		String attic = host.startPc(folder.newFolder("Attic PC"), null);
		host.start();
		host.tickDialogBox();
		host.tapMenu("Connection");
		// Den's PIN is used twice, so the history must hold it once and ahead of Attic, since it
		// was the most recent.
		for (String pin : new String[] {den, attic, den}) {
			host.tap("PIN");
			host.type(R.id.pincode, pin);
			host.tap("Connect");
		}
		host.tap("Tour");
		host.tap("Den PC");

		java.util.List<String> rows = host.shownRows();
		// Rows are read relative to the PIN history heading; the Application row after the entries
		// shows the list ends there.
		int history = rows.indexOf("PIN history");
		assertEquals(rows.toString(), Arrays.asList(den + " — Den PC — Delete", attic + " — Attic PC — Delete", "Application"),
				rows.subList(history + 1, history + 4));
		// After the delete, the screen is left and reopened to show the row stays gone.
		host.tapRowButton(attic, "Delete");
		host.back();
		host.tapMenu("Connection");
		rows = host.shownRows();
		assertEquals(Arrays.asList(den + " — Den PC — Delete", "Application"),
				rows.subList(rows.indexOf("PIN history") + 1, rows.indexOf("PIN history") + 3));
	}
}
