/*
 * Robolectric tests that drive a ZimlyHost, whose device storage is a temporary Phone folder,
 * through the connection screen to PC servers started on other temporary folders. Setup writes one
 * song on the device and one in the Den PC folder. Most tests start the PC first, then open the
 * connection screen, sign in one way, and check the "Current connection" row and the merged song
 * list. startPc returns the PIN the PC is reached by. Sending mail and push registration happen
 * off the test thread, so those tests poll the host server's handlers.
 */
package com.tortetro.zimly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbezo.zimly.R;
import com.torbezo.zimly.service.audio.AudioService;
import com.tortetro.zimly.host.MailApi;
import com.tortetro.zimly.host.PcServer;
import com.tortetro.zimly.host.PushServer;
import com.tortetro.zimly.host.Relay;
import com.tortetro.zimly.host.ZimlyHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ways in to the user's PC media server from the action bar's connection item, and the PC's media once in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Expected Audio-page row text: title, " — ", artist and album, matching what setup writes
	 * with writeMp3.
	 */
	private static final String DEVICE_SONG = "Rain on Tin — Mara Voss Harbour Lights";
	private static final String PC_SONG = "Salt Road — Ivo Lenz Coastline";

	/**
	 * Each test gets fresh Phone and PC folders, so history, servers and songs never carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ZimlyHost host;
	private File pc;

	@Before
	public void deviceAndPc() throws Exception {
		File phone = folder.newFolder("Phone");
		HomeStartTest.writeMp3(new File(phone, "01.mp3"), "Rain on Tin", "Mara Voss", "Harbour Lights");
		// The folder's name becomes the server's name in the connection rows; the Attic PC test
		// below shows the same.
		pc = folder.newFolder("Den PC");
		HomeStartTest.writeMp3(new File(pc, "a.mp3"), "Salt Road", "Ivo Lenz", "Coastline");
		host = new ZimlyHost(phone);
	}

	/**
	 * The PC must already be started when this runs, so that the sign-in that follows finds it.
	 * Between starting the app and tapping the Connection menu item, the host's dialog box step
	 * runs.
	 */
	private void openConnectionScreen() throws Exception {
		host.start();
		host.tickDialogBox();
		host.tapMenu("Connection");
	}

	/** The "Current connection" row: account — server. */
	private boolean connectedAs(String account) {
		// The match is exact, so it holds only for the Den PC server. For example,
		// connectedAs("Guest") looks for the row "Guest — Den PC".
		return host.shownRows().contains(account + " — Den PC");
	}

	@Test
	public void pinWithItsPasscodeConnectsAndThePcsSongsShowBesideTheDevices() throws Exception {
		// The second argument is the PC's passcode; tests that pass null connect with the PIN
		// alone, as the history tests do.
		String pin = host.startPc(pc, "4321");
		openConnectionScreen();

		host.tap("PIN");
		host.type(R.id.pincode, pin);
		host.type(R.id.passcode, "4321");
		host.tap("Connect");
		assertTrue(connectedAs(pin));
		host.back();
		// After back, the Audio list holds the device's song first and the PC's song after it.
		assertEquals(Arrays.asList(DEVICE_SONG, PC_SONG), host.rows());
		host.tap("Salt Road"); // the device has been on Wi-Fi since it started
		assertEquals("Salt Road", AudioService.getInstance().getCurrentSong().getTitle());
		assertTrue(AudioService.getInstance().isPlaying());
	}

	@Test
	public void wrongPinOrPasscodeShowsItsError() throws Exception {
		String pin = host.startPc(pc, "4321");
		openConnectionScreen();

		host.tap("PIN");
		// This picks a six-digit PIN that is sure to differ from the real one: if the PC's PIN
		// happens to be 111111, 222222 is typed instead.
		host.type(R.id.pincode, pin.equals("111111") ? "222222" : "111111");
		host.tap("Connect");
		assertEquals("This PIN is not registered.", host.toast());
		host.type(R.id.pincode, pin);
		// With the right PIN, only a wrong passcode is left to cause the second error.
		host.type(R.id.passcode, "9999");
		host.tap("Connect");
		assertEquals("The passcode does not match.", host.toast());
		assertTrue("the PIN screen stays", host.screen().contains("Connect"));
	}

	@Test
	public void tourConnectsAsTheGuest() throws Exception {
		host.startPc(pc, null);
		openConnectionScreen();

		host.tap("Tour");
		assertTrue(connectedAs("Guest"));
	}

	@Test
	public void facebookConnectsToTheOneServer() throws Exception {
		host.startPc(pc, null);
		openConnectionScreen();

		// With one server on the account, the tap connects straight to it with no chooser, unlike
		// the two-server test below.
		host.tap("Facebook");
		assertTrue(connectedAs("Facebook Test User"));
		host.back();
		assertEquals(Arrays.asList(DEVICE_SONG, PC_SONG), host.rows());
	}

	@Test
	public void googleConnectsThroughTheWebSignIn() throws Exception {
		host.startPc(pc, null);
		openConnectionScreen();

		host.tap("Google");
		// browse completes the web sign-in that the Google tap opens when Play Services are
		// absent.
		host.browse();
		// The web sign-in gives no account name, so the row shows the server alone.
		assertTrue(host.shownRows().containsAll(Arrays.asList("Den PC", "Change PC server")));
		host.back();
		assertEquals(Arrays.asList(DEVICE_SONG, PC_SONG), host.rows());
	}

	@Test
	public void googleWithPlayServicesConnectsWithTheDevicesAccount() throws Exception {
		host.startPc(pc, null);
		// Play Services are installed before the app starts, so the Google tap takes the device's
		// own account and needs no web sign-in.
		host.installPlayServices();
		openConnectionScreen();

		host.tap("Google");
		assertTrue(connectedAs("google.test.user@example.com"));
	}

	@Test
	public void severalServersAreChosenFromAndStatusMoreChangesServer() throws Exception {
		host.startPc(pc, null);
		// A second, empty PC is registered with the host server's Relay handler, so the Facebook
		// account sees two servers and the app asks which to use.
		PcServer attic = new PcServer(folder.newFolder("Attic PC"));
		host.server().handler(Relay.class).register(attic, null);
		openConnectionScreen();

		host.tap("Facebook");
		host.tap("Den PC");
		assertTrue(connectedAs("Facebook Test User"));
		host.tap("Change PC server");
		host.tap("Attic PC");
		assertTrue(host.shownRows().contains("Facebook Test User — Attic PC"));
		host.back();
		// Attic PC's folder has no songs, so after the change only the device's song is listed.
		assertEquals(Arrays.asList(DEVICE_SONG), host.rows());
	}

	@Test
	public void browsesThePcsVideosAndFolders() throws Exception {
		new File(pc, "Clips").mkdir();
		// 64 zero bytes named .mp4: the PC still lists the video, with a duration of 00:00.
		Files.write(new File(pc, "Clips/Harbour at dusk.mp4").toPath(), new byte[64]);
		host.startPc(pc, null);
		openConnectionScreen();
		host.tap("Tour");
		host.back();

		host.closeDialogs();
		host.openDrawer();
		host.tap("Video");
		assertEquals(Arrays.asList("Harbour at dusk — 00:00"), host.rows());
		host.closeDialogs();
		host.openDrawer();
		host.tap("Folder");
		// The Folder page's root lists the PC before the device's Storage; the PC folder then
		// lists the Clips directory before a.mp3.
		assertEquals(Arrays.asList("PC", "Storage"), host.rows());
		host.tap("PC");
		assertEquals(Arrays.asList("Clips", "a.mp3"), host.rows());
		host.tap("Clips");
		assertEquals(Arrays.asList("Harbour at dusk.mp4"), host.rows());
	}

	@Test
	public void statusCheckboxTurnsThePcOffAndOn() throws Exception {
		host.startPc(pc, null);
		openConnectionScreen();
		host.tap("Tour");

		// Tapping the account row unticks the status checkbox, which drops the PC's songs; the
		// second tap ticks it again and brings them back.
		host.tap("Guest");
		host.back();
		assertEquals(Arrays.asList(DEVICE_SONG), host.rows());
		host.tapMenu("Connection");
		host.tap("Guest");
		host.back();
		assertEquals(Arrays.asList(DEVICE_SONG, PC_SONG), host.rows());
	}

	@Test
	public void emailItemSendsThePcClientLink() throws Exception {
		// No PC is started: the e-mail item works without any connection.
		openConnectionScreen();

		host.tap("Get the PC server");
		host.type(R.id.email, "ivo.example.com");
		host.tap("OK");
		// An address without "@" only shows a field error, and no mail is sent.
		assertEquals(Arrays.asList("Please enter a valid e-mail address."), host.errors());
		host.type(R.id.email, "ivo@example.com");
		host.tap("OK");
		assertEquals("Sending the e-mail…", host.toast());
		MailApi mail = host.server().handler(MailApi.class);
		// Sending runs in the background, so the outbox is polled up to 100 times, 50 ms apart,
		// which is at most about 5 seconds.
		for (int i = 0; i < 100 && mail.outbox().isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals("sendPCLink", mail.outbox().get(0).kind);
		assertEquals("ivo@example.com", mail.outbox().get(0).fields.getString("to"));
	}

	@Test
	public void withPlayServicesTheAppRegistersForPushAtStart() throws Exception {
		// The first start, without Play Services, must not register. Only the start after
		// installPlayServices does, so exactly one device is expected.
		host.start();
		host.stop();
		host.installPlayServices();
		host.start();

		PushServer push = host.server().handler(PushServer.class);
		for (int i = 0; i < 100 && push.devices().isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, push.devices().size());
		assertEquals("3", push.devices().values().iterator().next().get("deviceType"));
	}

	@Test
	public void aHistoryRowConnectsWithItsPinAgain() throws Exception {
		// The passcode is null, so the PIN alone connects; switching to Tour leaves that PIN
		// behind as a history row.
		String pin = host.startPc(pc, null);
		openConnectionScreen();
		host.tap("PIN");
		host.type(R.id.pincode, pin);
		host.tap("Connect");
		host.tap("Tour");
		assertTrue(connectedAs("Guest"));

		host.tap(pin);
		assertTrue(connectedAs(pin));
	}

	@Test
	public void historyMoreListsEveryPinToPickOne() throws Exception {
		String[] pins = new String[6];
		for (int i = 0; i < pins.length; i++) {
			// Six PCs, each in its own "PC i" folder with its own PIN, so there are more history
			// entries than the connection screen shows.
			pins[i] = host.startPc(folder.newFolder("PC " + i), null);
		}
		openConnectionScreen();
		// Each connect adds one history entry, the newest added last.
		for (String pin : pins) {
			host.tap("PIN");
			host.type(R.id.pincode, pin);
			host.tap("Connect");
		}
		assertFalse("three rows and More…", host.shownRows().toString().contains(pins[1]));

		host.tap("More…");
		// The More list is newest first: pins[5] sits at index 0 and pins[0] at index 5, each
		// shown with its server "PC i".
		for (int i = 0; i < pins.length; i++) {
			assertEquals(pins[i] + " — PC " + i, host.shownRows().get(pins.length - 1 - i));
		}
		// Picking the oldest PIN from the full list reconnects to PC 0.
		host.tap(pins[0]);
		assertTrue(host.shownRows().contains(pins[0] + " — PC 0"));
	}
}
