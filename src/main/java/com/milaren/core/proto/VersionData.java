/*
 * A version number (major.minor.build), plus a list of other versions that are declared
 * compatible, each with a message for the user. isCompatible accepts the exact version or any
 * listed one. getCompatibleMessage returns the message only for listed entries.
 */
package com.milaren.core.proto;

import com.milaren.core.VersionCompabilityData;
import com.milaren.util.CollectionInitializer;

import java.util.Collections;
import java.util.List;

public class VersionData extends Proto {

    private final int major;
    private final int minor;
    private final int build;
    /**
     * Starts as the shared empty list; addCompability passes it through
     * CollectionInitializer.newIfEmpty before every add.
     */
    private List<VersionCompabilityData> compabilityList = Collections.emptyList();
    public static final String DELIMITER_VERSION = ".";

    public VersionData(int aMajor, int aMinor, int aBuild) {

        super("version", 25);
        major = aMajor;
        minor = aMinor;
        build = aBuild;
    }

    public void addCompability(int aMajor, int aMinor, int aBuild, String aUserMessage) {
        compabilityList = CollectionInitializer.newIfEmpty(compabilityList);
        compabilityList.add(new VersionCompabilityData(aMajor, aMinor, aBuild, aUserMessage));
    }

    public boolean isVersion(int maj, int min, int bui) {
        if ((maj == major) && (min == minor) && (bui == build)) {
            return true;
        }
        return false;
    }

    /**
     * Example: for 2.1.0 with 2.0.5 registered, (2,1,0) and (2,0,5) give true and (1,0,0) gives
     * false.
     */
    public boolean isCompatible(int maj, int min, int bui) {

        if (isVersion(maj, min, bui)) {
            return true; // The very same is compatible with itself.
        } else {
            VersionCompabilityData vcd = getCompabilityData(maj, min, bui);
            if (vcd != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns null for this object's own version unless it was also registered through
     * addCompability, because only the list is searched.
     */
    public String getCompatibleMessage(int maj, int min, int bui) {
        VersionCompabilityData vcd = getCompabilityData(maj, min, bui);
        if (vcd != null) {
            return vcd.getMessage();
        }

        return null;
    }

    /**
     * Linear scan; if the same version was registered twice, the first entry and its message win.
     */
    private VersionCompabilityData getCompabilityData(int maj, int min, int bui) {

        for (VersionCompabilityData vcd : compabilityList) {
            if (vcd.isVersion(maj, min, bui)) {
                return vcd;
            }
        }
        return null;
    }

    /**
     * Joins the parts with DELIMITER_VERSION, so 2, 1, 0 gives "2.1.0".
     */
    public String getVersionAsString() {
        return Integer.toString(major) + DELIMITER_VERSION + Integer.toString(minor) + DELIMITER_VERSION + Integer.toString(build);
    }
}
