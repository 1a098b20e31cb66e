/*
 * Shows the saved health test records of one person, who is passed in through intent extras, with
 * a row of filter tabs that each show a count per test type. onCreate reads the person fields,
 * builds the title from them, wires the adapter and tab listeners, and loads the records from
 * HealthRecordStore. It then calls updateCounts and applyFilter. The records list is shared state:
 * updateCounts always counts the whole list, while applyFilter copies into the adapter only rows
 * whose test type equals filterType, or every row when filterType is null.
 */
package com.pelverex.ai;

import android.view.View;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.HealthRecordStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HealthHistoryActivity extends AppCompatActivity {
    public static final int defaultTab;
    public TextView allCountView;
    public TextView bloodLipidCountView;
    public TextView bloodPressureCountView;
    public TextView bloodSugarCountView;
    public DeviceConnectHandler appDatabase;
    public MultiTypeAdapter recordsAdapter;
    public TextView combinedCountView;
    public TextView emptyView;
    /**
     * null means no filter; otherwise it is compared with each record's getTestType using equals,
     * so a null test type never matches a set filter.
     */
    public String filterType = null;
    public ImageButton backButton;
    public RecyclerView recordList;
    public String selectedPersonGender;
    public String selectedPersonId;
    public double selectedPersonHeight;
    public String selectedPersonName;
    public double selectedPersonWeight;
    public TextView titleView;
    public TextView ketoneUricAcidCountView;
    public TextView urineCountView;
    public int selectedPersonAge;
    /**
     * Replaced wholesale by listByKey when a person id is given; otherwise it stays empty.
     */
    public ArrayList records = new ArrayList();
    public HealthRecordStore recordRepository = null;

    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());

    static {
        defaultTab = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_health_history);
        // Missing extras give null strings and 0 for age, height and weight; the title treats
        // those zeros as unknown and leaves them out.
        this.selectedPersonId = getIntent().getStringExtra("selectedPersonId");
        this.selectedPersonName = getIntent().getStringExtra("selectedPersonName");
        this.selectedPersonGender = getIntent().getStringExtra("selectedPersonGender");
        this.selectedPersonAge = getIntent().getIntExtra("selectedPersonAge", 0);
        this.selectedPersonHeight = getIntent().getDoubleExtra("selectedPersonHeight", 0.0d);
        this.selectedPersonWeight = getIntent().getDoubleExtra("selectedPersonWeight", 0.0d);
        this.recordRepository = new HealthRecordStore(this);
        this.appDatabase = DeviceConnectHandler.buildClient(this).build();
        this.backButton = (ImageButton) findViewById(R.id.btn_back);
        this.titleView = (TextView) findViewById(R.id.tv_title);
        this.allCountView = (TextView) findViewById(R.id.tv_all_count);
        this.combinedCountView = (TextView) findViewById(R.id.tv_combined_count);
        this.bloodSugarCountView = (TextView) findViewById(R.id.tv_blood_sugar_count);
        this.ketoneUricAcidCountView = (TextView) findViewById(R.id.tv_ketone_uric_acid_count);
        this.urineCountView = (TextView) findViewById(R.id.tv_urine_count);
        this.bloodPressureCountView = (TextView) findViewById(R.id.tv_blood_pressure_count);
        this.bloodLipidCountView = (TextView) findViewById(R.id.tv_blood_lipid_count);
        this.recordList = (RecyclerView) findViewById(R.id.rv_records);
        this.emptyView = (TextView) findViewById(R.id.tv_empty);
        // Example trace: name X, gender M, age 0, height 170.0, weight 65.5 gives "X (M, 170cm,
        // 65.5kg) - " followed by the records suffix. Age is skipped because it is 0.
        StringBuilder sb = new StringBuilder();
        String str = this.selectedPersonName;
        if (str != null) {
            sb.append(str);
            String str2 = this.selectedPersonGender;
            boolean z = str2 != null && !str2.isEmpty();
            int i10 = this.selectedPersonAge;
            boolean z10 = i10 > 0;
            double d10 = this.selectedPersonHeight;
            boolean z11 = d10 > 0.0d;
            double d11 = this.selectedPersonWeight;
            boolean z12 = d11 > 0.0d;
            // The bracket appears only if at least one of the four fields is known; otherwise the
            // title is the name plus the suffix.
            if (z || z10 || z11 || z12) {
                sb.append(" (");
                if (z) {
                    sb.append(this.selectedPersonGender);
                }
                // A separator is added only between two present parts, so no leading, trailing or
                // doubled commas appear.
                if (z && z10) {
                    sb.append(", ");
                }
                if (z10) {
                    sb.append(this.selectedPersonAge).append("岁");
                }
                if ((z || z10) && (z11 || z12)) {
                    sb.append(", ");
                }
                if (z11) {
                    // Whole values are cast to int so 170.0 prints as 170; fractional values keep
                    // Double's text form, such as 65.5.
                    if (d10 == Math.floor(d10)) {
                        sb.append((int) this.selectedPersonHeight);
                    } else {
                        sb.append(this.selectedPersonHeight);
                    }
                    sb.append("cm");
                }
                if (z11 && z12) {
                    sb.append(", ");
                }
                if (z12) {
                    if (d11 == Math.floor(d11)) {
                        sb.append((int) this.selectedPersonWeight);
                    } else {
                        sb.append(this.selectedPersonWeight);
                    }
                    sb.append("kg");
                }
                sb.append(")");
            }
            sb.append(" - 检测记录");
        } else {
            // Without a name the title is the suffix alone, even if other person fields were
            // passed.
            sb.append("检测记录");
        }
        this.titleView.setText(sb.toString());
        this.recordList.setLayoutManager(new LinearLayoutManager(this));
        MultiTypeAdapter adapter = new MultiTypeAdapter(this);
        this.recordsAdapter = adapter;
        this.recordList.setAdapter(adapter);

        this.backButton.setOnClickListener(new HealthHistoryTabListener(this, 0));
        this.allCountView.setOnClickListener(new HealthHistoryTabListener(this, 1));
        this.combinedCountView.setOnClickListener(new HealthHistoryTabListener(this, 2));
        this.bloodSugarCountView.setOnClickListener(new HealthHistoryTabListener(this, 3));
        this.ketoneUricAcidCountView.setOnClickListener(new HealthHistoryTabListener(this, 4));
        this.urineCountView.setOnClickListener(new HealthHistoryTabListener(this, 5));
        this.bloodPressureCountView.setOnClickListener(new HealthHistoryTabListener(this, 6));
        this.bloodLipidCountView.setOnClickListener(new HealthHistoryTabListener(this, 7));
        // With no person id there is nothing to query, so the list is cleared and the empty view
        // will show.
        if (this.selectedPersonId == null) {
            this.records.clear();
        } else {
            this.records = this.recordRepository.listByKey(this.selectedPersonId);
        }
        // Both calls read records; filterType starts as null, so the first pass shows every
        // record.
        updateCounts();
        applyFilter();
    }

    /**
     * Counts each known test-type string. Records with any other or a null type still count toward
     * "all", which is the list size, but toward no tab, so the tab counts can add up to less than
     * "all".
     */
    public final void updateCounts() {
        int iSize = this.records.size();
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        for (HealthTestRecord att0 : (ArrayList<HealthTestRecord>) this.records) {
            String testType = att0.getTestType();
            if ("combined".equals(testType)) {
                i++;
            } else if ("blood_sugar".equals(testType)) {
                i2++;
            } else if ("ketone_uric_acid".equals(testType)) {
                i3++;
            } else if ("urine".equals(testType)) {
                i4++;
            } else if ("blood_pressure".equals(testType)) {
                i5++;
            } else if ("blood_lipid".equals(testType)) {
                i6++;
            }
        }
        this.allCountView.setText("全部 " + iSize);
        this.combinedCountView.setText("综合 " + i);
        this.bloodSugarCountView.setText("血糖 " + i2);
        this.ketoneUricAcidCountView.setText("尿酸 " + i3);
        this.urineCountView.setText("尿液 " + i4);
        this.bloodPressureCountView.setText("血压 " + i5);
        this.bloodLipidCountView.setText("血脂 " + i6);
    }

    /**
     * A new list is built on each call and assigned to the adapter's items before refresh, so
     * filtering never changes the records list itself.
     */
    public final void applyFilter() {
        ArrayList arrayList = new ArrayList();
        for (HealthTestRecord healthTestRecord : (ArrayList<HealthTestRecord>) this.records) {
            if (this.filterType == null || this.filterType.equals(healthTestRecord.getTestType())) {
                arrayList.add(healthTestRecord);
            }
        }
        this.recordsAdapter.items = arrayList;
        this.recordsAdapter.notifyDataSetChanged();
        // An empty result hides the list (GONE) and shows the empty-state text; a non-empty one
        // does the reverse.
        if (arrayList.isEmpty()) {
            this.recordList.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.recordList.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all seven tabs to the unselected background and secondary colour before marking the
     * given view, so exactly one of them looks selected.
     */
    public final void selectTab(TextView textView) {
        for (TextView textView2 : new TextView[]{this.allCountView, this.combinedCountView, this.bloodSugarCountView, this.ketoneUricAcidCountView, this.urineCountView, this.bloodPressureCountView, this.bloodLipidCountView}) {
            textView2.setBackgroundResource(R.drawable.bg_filter_tab_unselected);
            textView2.setTextColor(getColor(R.color.text_secondary));
        }
        textView.setBackgroundResource(R.drawable.bg_filter_tab_selected);
        textView.setTextColor(getColor(R.color.text_green_card));
    }

}
