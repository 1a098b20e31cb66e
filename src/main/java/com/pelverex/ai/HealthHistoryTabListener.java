/*
 * Click handler shared by the back button and the record-type tabs of the health history screen;
 * tabIndex picks the behaviour. Index 0 finishes the activity. Each other index highlights one
 * count view, writes the matching test-type string into activity.filterType and calls applyFilter.
 * applyFilter therefore reads the filter that was just set.
 */
package com.pelverex.ai;

import android.view.View;

/**
 * 体检历史页返回按钮与各 Tab 的点击监听：0 = 返回，其他按 tabIndex
 * 选中对应 Tab 并切换 filterType。
 */
public final class HealthHistoryTabListener implements View.OnClickListener {

    public final int tabIndex;
    public final HealthHistoryActivity activity;

    public HealthHistoryTabListener(HealthHistoryActivity activity, int tabIndex) {
        this.tabIndex = tabIndex;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (tabIndex) {
            case 0: activity.finish(); break;
            case 1:
                activity.selectTab(activity.allCountView);
                // A null filterType is the "all records" tab, as opposed to a specific test type.
                activity.filterType = null;
                activity.applyFilter();
                break;
            case 2:
                activity.selectTab(activity.combinedCountView);
                activity.filterType = "combined";
                activity.applyFilter();
                break;
            case 3:
                activity.selectTab(activity.bloodSugarCountView);
                activity.filterType = "blood_sugar";
                activity.applyFilter();
                break;
            case 4:
                activity.selectTab(activity.ketoneUricAcidCountView);
                activity.filterType = "ketone_uric_acid";
                activity.applyFilter();
                break;
            case 5:
                activity.selectTab(activity.urineCountView);
                activity.filterType = "urine";
                activity.applyFilter();
                break;
            case 6:
                activity.selectTab(activity.bloodPressureCountView);
                activity.filterType = "blood_pressure";
                activity.applyFilter();
                break;
            // Index 7 and any unknown index both land on the blood-lipid tab, so an index above 7
            // selects it too.
            case 7: default:
                activity.selectTab(activity.bloodLipidCountView);
                activity.filterType = "blood_lipid";
                activity.applyFilter();
                break;
        }
    }
}
