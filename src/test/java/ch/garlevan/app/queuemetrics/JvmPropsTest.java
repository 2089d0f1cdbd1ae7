/*
 * Checks how JvmProps reads qm.teams, qm.live.nolicense and qm.emailDailyQuota from system
 * properties, including unusual values. When all three are cleared, the quota must read 0.
 */
package ch.garlevan.app.queuemetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JvmPropsTest {

	@Test
	public void flagsComeOutAsTheirCommentsSay() {
		System.setProperty("qm.teams", "2");
		assertTrue(JvmProps.isTeamsMode());
		System.setProperty("qm.teams", "yes");
		assertFalse(JvmProps.isTeamsMode());
		System.setProperty("qm.live.nolicense", "2");
		assertFalse(JvmProps.qmLiveNolicense());
		System.setProperty("qm.live.nolicense", "1");
		assertTrue(JvmProps.qmLiveNolicense());
		// The leading space must still yield 25.
		System.setProperty("qm.emailDailyQuota", " 25");
		assertEquals(25, JvmProps.emailQuota());
		System.clearProperty("qm.teams");
		System.clearProperty("qm.live.nolicense");
		System.clearProperty("qm.emailDailyQuota");
		assertEquals(0, JvmProps.emailQuota());
	}
}
