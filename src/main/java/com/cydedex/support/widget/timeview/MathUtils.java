/*
 * Gives the counterclockwise angle of (picx, picy) from the positive x axis, in radians within
 * 0..2π; (0, -1) gives 3π/2.
 */
package com.cydedex.support.widget.timeview;

public class MathUtils {

	public static double calculateAngle(float picx, float picy) {
		double angle = 0;
		if (picy > 0) {
			if (picx == 0)
				angle = Math.PI / 2;
			else if (picx > 0)
				angle = Math.atan(picy / picx);
			else
				angle = Math.PI + Math.atan(picy / picx);
		} else if (picy < 0) {
			if (picx == 0)
				angle = 3 * Math.PI / 2;
			else if (picx > 0)
				angle = 2 * Math.PI + Math.atan(picy / picx);
			else
				angle = Math.PI + Math.atan(picy / picx);
		} else {
			// The origin also lands here and gives π.
			if (picx > 0)
				angle = 0;
			else
				angle = Math.PI;
		}
		return angle;
	}
}
