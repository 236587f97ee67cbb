package ims.mobile.common;

import android.graphics.Path;
import android.graphics.Point;

/**
 * A closed polygon, drawn as a Path. contains uses the even-odd rule on the points.
 */
public class Polygon extends Path {
	private int[] xpoints;
	private int[] ypoints;
	private int npoints;

	public Polygon(int[] xpoints, int[] ypoints, int npoints) {
		this.xpoints = xpoints;
		this.ypoints = ypoints;
		this.npoints = npoints;
		for (int i = 0; i < npoints; i++) {
			if (i == 0)
				moveTo(xpoints[i], ypoints[i]);
			else
				lineTo(xpoints[i], ypoints[i]);
		}
		close();
	}

	public boolean contains(Point point) {
		boolean inside = false;
		for (int i = 0, j = npoints - 1; i < npoints; j = i++) {
			// An edge counts when it crosses the horizontal line through the point, to its right.
			if ((ypoints[i] > point.y) != (ypoints[j] > point.y)
				&& point.x < (double) (xpoints[j] - xpoints[i]) * (point.y - ypoints[i]) / (ypoints[j] - ypoints[i]) + xpoints[i])
				inside = !inside;
		}
		return inside;
	}
}
