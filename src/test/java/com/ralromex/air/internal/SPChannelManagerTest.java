/*
 * Checks how SPChannelManager picks a channel's current programme from the schedule SPApiServer
 * serves, and when it fetches that schedule again. Programme start times are set relative to the
 * clock read at the start of the test.
 */
package com.ralromex.air.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tortetro.zimly.host.SPApiServer;
import com.tortetro.zimly.host.ZimlyHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live channel's current programme, from the schedule the SP API serves. */
@RunWith(RobolectricTestRunner.class)
public class SPChannelManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theCurrentProgrammeIsTheLastStartedNoneBeforeTheFirstAndTheLastOnceAllHaveStartedTillTheNextScheduleComes() throws Exception {
		ZimlyHost host = new ZimlyHost(folder.newFolder());
		SPApiServer server = host.server().handler(SPApiServer.class);
		long now = System.currentTimeMillis();
		// C01 has starts 1 h and 10 min ago and one 50 min ahead. C02 has a single start 10 min
		// ahead. C03 has a single start 1 min ago.
		server.addProgramme("C01", "P100", "Morning News", now - 3600000, 1800);
		server.addProgramme("C01", "P101", "Garden Hour", now - 600000, 3600);
		server.addProgramme("C01", "P102", "Noon Quiz", now + 3000000, 1800);
		server.addProgramme("C02", "P200", "Late Film", now + 600000, 5400);
		server.addProgramme("C03", "P300", "Sign Off", now - 60000, 60);

		SPChannelManager channel = new SPChannelManager("C01");
		// P101 started last, 10 min ago, so it is current. The next start is P102's, 3000000 ms
		// from now.
		assertEquals("P101", channel.getCurrentProgram().getProgramCode());
		assertEquals(SPChannelManager.timeToString(now + 3000000),
				SPChannelManager.timeToString(channel.getNextProgramTime()));
		// Nothing on C02 has started yet, so there is no current programme.
		assertNull(new SPChannelManager("C02").getCurrentProgram());
		SPChannelManager signOff = new SPChannelManager("C03");
		// Added after the manager read its schedule, so only a later fetch can see it.
		server.addProgramme("C03", "P301", "Test Card", now + 600000, 60); // the next schedule, published since
		// P300 stays current, since every programme in the schedule it holds has started.
		assertEquals("P300", signOff.getCurrentProgram().getProgramCode());
		host.settle(); // every programme has started: the schedule is fetched again
		// After settle, the next start is that of the newly added P301, 600000 ms from now.
		assertEquals(SPChannelManager.timeToString(now + 600000), SPChannelManager.timeToString(signOff.getNextProgramTime()));
		// A channel with no programmes at all has no current one.
		assertNull(new SPChannelManager("C04").getCurrentProgram());
	}
}
