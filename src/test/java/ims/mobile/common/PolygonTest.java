package ims.mobile.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolygonTest {
	/** A hot-map "poly" region as HotmapQuest.PolygonShape builds it: a square with a notch cut into its bottom. */
	@Test
	public void hitTestsAConcaveRegion() {
		Polygon p = new Polygon(new int[] {0, 100, 100, 50, 0}, new int[] {0, 0, 100, 50, 100}, 5);
		assertTrue(p.contains(new Point(50, 20)));
		assertTrue(p.contains(new Point(10, 60)));
		assertFalse(p.contains(new Point(50, 80)));
		assertFalse(p.contains(new Point(150, 50)));
	}
}
