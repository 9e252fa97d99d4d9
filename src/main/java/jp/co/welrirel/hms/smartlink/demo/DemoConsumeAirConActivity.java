/*
 * Air-conditioner variant of the parent demo screen: it reuses the parent's list, chart and
 * callbacks but supplies a two-item list and no default notice.
 */
package jp.co.welrirel.hms.smartlink.demo;

import java.util.ArrayList;
import java.util.List;

import smartlink.appliance.ImageIds;
import smartlink.appliance.StringIds2;

public class DemoConsumeAirConActivity extends DemoConsumeActivity {
    /**
     * The index values 0 and 4 come from the parent's set, while list positions are 0 and 1.
     */
    private final List airConFilters;
    {
        airConFilters = new ArrayList<FilterItem>() {
            {
                add(new FilterItem(null, 0, "dustfilter", ImageIds.filterIcon, StringIds2.airConDustFilterName, "AZ-LPSF2", "08", 1f, "https://support.example/air_con/mt_doc/index.html"));
                add(new FilterItem(null, 4, "pciunit", ImageIds.pciUnitIcon, StringIds2.pciUnitName, "IZ-C100S2", "00", 1f, "https://support.example/air_con/mt_doc/index.html"));
            }
        };
    }

    @Override
    protected void showDefaultNotice() {
        // do nothing
    }

    @Override
    protected void loadFilterLevels() {
        // Position 1 is "pciunit" at 10, which falls in levelColor's lowest band.
        items = airConFilters;
        ((FilterItem) items.get(0)).setPercent(50);
        ((FilterItem) items.get(1)).setPercent(10);
    }
}
