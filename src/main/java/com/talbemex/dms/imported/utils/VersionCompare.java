/*
 * Parses and orders dotted numeric version strings such as "1.10.2", and treats a null or
 * malformed version as empty. The constructor checks the string and stores null in its place when
 * the check fails, logging the rejected value. compareTo puts an empty version before any
 * non-empty one and compares the rest part by part as integers, padding the shorter version with
 * zeros. equals is built on compareTo and hashCode follows it, so "1.2" and "1.2.0" count as the
 * same version.
 */
package com.talbemex.dms.imported.utils;

import android.util.Log;

/**
 * Helper class to compare versions in a major.minor.bugfix format. Can also compare empty
 * strings and nulls.
 */
public class VersionCompare implements Comparable < VersionCompare >
{
    public static final String TAG = VersionCompare.class.getName();

    public String version;

    public final String get()
    {
        return version;
    }

    public VersionCompare(String version)
    {
        try
        {
            if (version == null)
                throw new IllegalArgumentException("Version can not be null");
            // The pattern needs one or more digit groups joined by single dots, so "", "1.", ".1"
            // and "1..2" are all rejected.
            if (!version.matches("[0-9]+(\\.[0-9]+)*"))
                throw new IllegalArgumentException("Invalid version format");
        }
        catch (IllegalArgumentException ex) {
            Log.e(TAG,"Invalid version string: " + version);
            // Reassigning the parameter makes the field below null for any rejected input, so the
            // object is still built but reports isEmpty.
            version = null;
        }

        this.version = version;
    }

    public boolean isEmpty() { return version == null || version.isEmpty(); }


    @Override
    public int compareTo(VersionCompare that)
    {
        boolean emptyVer = this.isEmpty();
        boolean emptyThat = that.isEmpty();
        if (emptyVer && emptyThat) return 0;

        // At least one of the versions is non-empty
        if (this.version == null && !emptyThat)
            return -1;
        // Reached when this is non-empty and that is empty, so "1.0" compared with null gives 1;
        // an empty this with a non-empty that has already returned -1.
        if (!emptyVer && emptyThat)
            return 1;

        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");
        // Loops over the longer part count and reads missing parts as 0, so "1.2" against "1.2.0"
        // gives 0 and "1.2" against "1.2.1" gives -1 at index 2. Parts compare as numbers, so
        // "1.10" is greater than "1.9".
        int length = Math.max(thisParts.length, thatParts.length);
        for(int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart)
                return -1;
            if(thisPart > thatPart)
                return 1;
        }

        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null)  return false;
        // An exact class match is required, so a subclass instance is never equal to a
        // VersionCompare.
        if (VersionCompare.class != that.getClass()) return false;
        return this.compareTo((VersionCompare) that) == 0;
    }

    /**
     * Matches equals: parts hash as numbers and trailing zero parts are skipped, so "1.2" and
     * "1.2.0" hash alike.
     */
    @Override
    public int hashCode()
    {
        int hash = 0;
        if (!isEmpty()) {
            String[] parts = version.split("\\.");
            int last = parts.length;
            while (last > 1 && Integer.parseInt(parts[last - 1]) == 0)
                last--;
            for (int i = 0; i < last; i++)
                hash = 31 * hash + Integer.parseInt(parts[i]);
        }
        return hash;
    }
}
