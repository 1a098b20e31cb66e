/*
 * Builds the about screen. It attaches AboutUsClickListener instances, told apart by their second
 * argument, to the intro, back, manual and website rows, and shows the installed version name.
 * Only the intro row is required. The other views are null-checked, so the layout may leave them
 * out.
 */
package com.pelverex.ai;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutUsActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        findViewById(R.id.layout_company_intro).setOnClickListener(new AboutUsClickListener(this, 0));

        ImageView backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new AboutUsClickListener(this, 1));
        }

        // 版本号显示
        TextView tvVersion = findViewById(R.id.tv_version);
        if (tvVersion != null) {
            String versionName;
            PackageManager pm = getPackageManager();
            PackageInfo info;

            try {
                info = pm.getPackageInfo(getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the package lookup fails, the label falls back to "1.0" instead of leaving
                // the text unset.
                versionName = "1.0";
            }

            // Always prefixed with "version " and a space, whatever the lookup returned.
            tvVersion.setText("version " + versionName);
        }

        View userManual = findViewById(R.id.layout_user_manual);
        if (userManual != null) {
            userManual.setOnClickListener(new AboutUsClickListener(this, 2));
        }

        View enterpriseWebsite = findViewById(R.id.layout_enterprise_website);
        if (enterpriseWebsite != null) {
            enterpriseWebsite.setOnClickListener(new AboutUsClickListener(this, 3));
        }

    }
}
