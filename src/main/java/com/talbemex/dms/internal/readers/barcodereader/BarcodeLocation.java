/*
 * Holds the four corner points of one detected barcode, parsed from a JSON "points" array of [x,
 * y] pairs, and hands them out by quadrant. The constructor stores them so that list indexes 0 to
 * 3 are TopLeft, TopRight, BottomRight and BottomLeft, which is the order getPointIndex assumes.
 * getPointWithOffset walks that same order from a given corner and wraps around after the fourth
 * point.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeLocation
{
    public enum Quadrant
    {
        TopLeft,
        TopRight,
        BottomRight,
        BottomLeft
    }

    public static final String TAG_Points = "points";

    /**
     * Public and mutable, and getPoints hands out this same list, so a caller that moves the
     * points changes this object's state; ReaderBarcode does this when it applies its read-region
     * offset.
     */
    public List<Point> mPoints = new ArrayList<>();

    public BarcodeLocation(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // Stored in quadrant order: the last two coordinate pairs are swapped
        mPoints.add(new Point(x0, y0));
        mPoints.add(new Point(x1, y1));
        mPoints.add(new Point(x3, y3));
        mPoints.add(new Point(x2, y2));
    }

    private int getPointIndex(Quadrant quadrant)
    {
        int pointIndex = 0;
        // The enum has four constants and each is matched, so the initial 0 is only a default and
        // is never the result for an unmatched value.
        switch (quadrant)
        {
            case TopLeft:       pointIndex = 0;                   break;
            case BottomLeft:    pointIndex = 3;                   break;
            case TopRight:      pointIndex = 1;                   break;
            case BottomRight:   pointIndex = 2;                   break;
        }

        return pointIndex;
    }

    /**
     * Reads only the first four entries of "points"; any entries after them are ignored. A missing
     * key, fewer than four pairs, or a value that is not an int throws JSONException, which is
     * printed, and null is returned. The third input pair becomes the BottomLeft point and the
     * fourth the BottomRight point, so [[10,20],[30,20],[10,40],[30,40]] yields TopLeft (10,20),
     * TopRight (30,20), BottomRight (30,40) and BottomLeft (10,40).
     */
    public static BarcodeLocation parseJson(JSONObject jsonObject)
    {
        BarcodeLocation location = null;
        try
        {
            int[] fiducialPoints = new int[8];

            JSONArray coords = jsonObject.getJSONArray(TAG_Points);
            for (int i = 0 ; i < 4 ; i++)
            {
                JSONArray point = coords.getJSONArray(i);
                // Pair i lands in slots 2i and 2i+1, so the array runs x0, y0, x1, y1 and so on,
                // matching the constructor's argument order.
                fiducialPoints[i*2] = point.getInt(0);
                fiducialPoints[(i*2)+1] = point.getInt(1);
            }

            location = new BarcodeLocation(fiducialPoints[0],
                                           fiducialPoints[1],
                                           fiducialPoints[2],
                                           fiducialPoints[3],
                                           fiducialPoints[4],
                                           fiducialPoints[5],
                                           fiducialPoints[6],
                                           fiducialPoints[7]);
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }

        return location;
    }

    public Point getPoint(Quadrant quadrant)
    {
        int i = getPointIndex(quadrant);
        return mPoints.get(i);
    }

    /**
     * The offset counts steps along the stored corner order. For example, BottomRight (index 2)
     * with offset 1 gives index 3, BottomLeft, and BottomLeft with offset 1 gives 4 % 4 = 0,
     * TopLeft.
     */
    public Point getPointWithOffset(Quadrant quadrant, int offset)
    {
        // Java's % keeps the sign of its left side, so index plus offset must not be negative;
        // otherwise get receives a negative index and throws.
        int i = (getPointIndex(quadrant) + offset) % 4;
        return mPoints.get(i);
    }

    public List<Point> getPoints()
    {
        return mPoints;
    }
}
