/*
 * Builds a ProjectActivity without its lifecycle and checks the statuses IMSXmlStatusDef reads
 * through it: their count, the return settings of 'n', and the effective flag and description of
 * 'c'.
 */
package ims.mobile.qpr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ims.mobile.main.ProjectActivity;
import ims.mobile.status.IMSIntStatus;
import ims.mobile.status.IMSXmlStatusDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusDefTest {
	/** The project's conf/status_def.xml is read, and the effective 'E' it leaves out is added. */
	@Test
	public void readsStatusDefinitionsOfTheProject() {
		ProjectActivity pa = Robolectric.buildActivity(ProjectActivity.class).get();
		IMSIntStatus[] s = IMSXmlStatusDef.getStatuses(pa);
		// Eight counts the project's own statuses plus the added 'E'.
		assertEquals(8, s.length);
		IMSIntStatus n = IMSIntStatus.findStatus(s, 'n');
		assertTrue(n.isReturns());
		assertEquals(60, n.return_interval);
		assertTrue(IMSIntStatus.findStatus(s, 'c').isEffective());
		assertEquals("Callback done", IMSIntStatus.findStatus(s, 'c').getDesc(pa));
		assertTrue(IMSIntStatus.findStatus(s, 'E').isEffective());
	}
}
