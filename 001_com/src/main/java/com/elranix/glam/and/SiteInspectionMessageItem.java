/*
 * Collects site inspection findings for one inspection message as InspectionEntry records, each
 * pairing a site name with the time it was detected.
 */
package com.elranix.glam.and;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SiteInspectionMessageItem extends BaseMessageItem {

    private final List<InspectionEntry> inspectionEntries = new ArrayList<>();

    public SiteInspectionMessageItem() {
    }

    /**
     * Appends in call order, and the same site added twice is kept twice.
     */
    public void addUnsafeEntry(String siteName, Date detectedOn) {
        inspectionEntries.add(new InspectionEntry(siteName, detectedOn));
    }

    public int inspectionEntriesCount() {
        return inspectionEntries.size();
    }

    public List<InspectionEntry> getInspectionEntries() {
        return inspectionEntries;
    }
}
