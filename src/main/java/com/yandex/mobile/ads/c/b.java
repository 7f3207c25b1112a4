package com.yandex.mobile.ads.c;

import android.support.annotation.NonNull;

import java.util.regex.Pattern;

public final class b implements Comparable {

    /**
     * Pattern for matching versions of the form x.y.z with an optional dash suffix
     */
    private static final Pattern a = Pattern.compile("^[\\d]+(\\.[\\d]+)*(\\-.*)?");

    /**
     * Numerical segments as a calculated array of integers
     */
    private int[] c;

    /**
     * String description of this version
     */
    private final String b;

    /**
     * If the version string contains a dash, everything following the dash
     */
    private String d;

    /**
     * Validity of this version as a well formed version string
     */
    private boolean f = true;

    /**
     * Rank of the qualifier: 0 for snapshots, 1 for other qualifiers, 2 for none.
     * Higher numbers compare as greater versions
     */
    private Integer e;

    public b(String originalVersion) {
        // Lower-casing makes comparison ignore case, so "1.0-SNAPSHOT" also matches the
        // "-snapshot" rule.
        this.b = originalVersion.toLowerCase();
        a();
    }

    private void a() {
        String[] split = b.split("-");
        // Validity is judged on the whole string; only valid versions get segments and a rank, so
        // c, d and e stay null for invalid ones.
        if (!a.matcher(b).matches()) {
            f = false;
        }
        String[] segmentStrings = split[0].split("\\.");
        if (f) {
            //init segment integers
            c = new int[segmentStrings.length];
            for (int i = 0; i < c.length; i++) {
                c[i] = Integer.parseInt(segmentStrings[i]);
            }
            // Only a dash followed by at least one character sets a qualifier, kept with its dash,
            // e.g. "1.0-rc1" gives "-rc1"; "1.0-" ranks 2.
            int dashIndex = b.indexOf('-');
            if (dashIndex >= 0 && dashIndex < b.length() - 1) {
                d = b.substring(dashIndex);
                // Snapshot ranks 0 and any other qualifier 1, so 1.0-snapshot < 1.0-rc < 1.0.
                e = d.endsWith("-snapshot") ? 0 : 1;
            } else {
                e = 2;
            }
        }
    }

    private int a(int i) {
        if (i >= c.length) {
            return 0; //0.1-final --> 0.1.0-final
        } else {
            return c[i];
        }
    }

    public final int a(@NonNull b v2) {
        if (this.f && v2.f) {
            // Missing trailing segments count as 0, so 1.2 equals 1.2.0.
            final int max = Math.max(c.length, v2.c.length);
            int result = 0;
            for (int i = 0; i < max; i++) {
                int s1 = a(i);
                int s2 = v2.a(i);
                if (s1 > s2) {
                    result = 1;
                    break;
                } else if (s1 < s2) {
                    result = -1;
                    break;
                }
            }
            if (result == 0) {
                if (e.equals(v2.e)) {
                    // Equal ranks below 2 both carry a qualifier, compared as plain strings:
                    // "-rc10" sorts before "-rc2".
                    return e.equals(2) ? 0 : a(d, v2.d);
                } else {
                    return e.compareTo(v2.e);
                }
            } else {
                return result;
            }
        } else if (this.f) {
            return 1; //version v2, representing invalid version, is lesser
        } else if (v2.f) {
            return -1; //this version is invalid and v2 is valid so it represents a greater version
        } else {
            // Two invalid versions fall back to comparing their lower-cased strings.
            return a(b, v2.b);
        }
    }

    private static int a(String s1, String s2) {
        // Normalizes String.compareTo to exactly -1, 0 or 1.
        int compared = s1.compareTo(s2);
        if (compared < 0) {
            return -1;
        } else if (compared > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public final int compareTo(@NonNull Object o) {
        // Throws ClassCastException if o is not a b.
        return a((b) o);
    }
}
