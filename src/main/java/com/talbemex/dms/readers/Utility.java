/*
 * Rotates a list of camera preview points in place by a number of quarter turns, using the camera
 * preview size to reflect coordinates into the turned frame. Each point is taken from the front of
 * the list and its rotated copy is added at the back, so the list ends up holding the new points
 * in their first order.
 */
package com.talbemex.dms.readers;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.Surface;

import com.talbemex.dms.helpers.camerahelper.CameraWrapperBase;

import java.util.List;

public class Utility {
	public static final String TAG = "Utility";

    /**
     * Changes the given list itself and returns that same list.
     */
    public static List<Point> applyRotationToPoints(Activity activity, List<Point> thePoints, int rotation) {

        int theNumPoints = thePoints.size();

        // Rotation is treated as degrees, and 0 is replaced by 90. quarterTurns = round(rotation / 90) then
        // matches the Surface constants 0 to 3, for example 270 gives 3. A value of 360 gives 4,
        // hits no case and yields (0, 0).
        if (rotation == Surface.ROTATION_0) {
            rotation = 90;
        }
        activity.getWindowManager().getDefaultDisplay().getRotation();

        // number of quarter turns
        int quarterTurns = Math.round((float) rotation / 90);
        Point thePreviewSize = CameraWrapperBase.get().getPreviewSizeAsPoint();

        // The loop runs the starting size times, so [a, b] becomes [b, a'] and then [a', b'].
        for (int iPoint = 0; iPoint < theNumPoints; iPoint++) {
            // point is cam presentation
            Point pt = thePoints.remove(0);

            Point newPoint = new Point();
            switch (quarterTurns) {
                case Surface.ROTATION_0:
                    newPoint.x = pt.x;
                    newPoint.y = pt.y;
                    break;
                case Surface.ROTATION_90:
                    // With a 640x480 preview, (100, 50) maps to (430, 100).
                    newPoint.x = thePreviewSize.y - pt.y;
                    newPoint.y = pt.x;
                    break;
                case Surface.ROTATION_180:
                    newPoint.x = thePreviewSize.x - pt.x;
                    newPoint.y = thePreviewSize.y - pt.y;
                    break;
                // With the same preview, (100, 50) maps to (50, 540).
                case Surface.ROTATION_270:
                    newPoint.x = pt.y;
                    newPoint.y = thePreviewSize.x - pt.x;
                    break;
            }
            Log.i(TAG, String.format("CAM: pt %d: (%d, %d) -> (%d, %d)",
                    iPoint, pt.x, pt.y, newPoint.x, newPoint.y));
            thePoints.add(newPoint);
        }

        return thePoints;
    }
}
