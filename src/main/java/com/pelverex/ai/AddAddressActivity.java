/*
 * Form for adding or editing a delivery address. In edit mode, onCreate fills the region, detail,
 * contact, phone and coordinates from the launching intent; otherwise the form starts empty. A
 * result returned with request code 1 overwrites the region, detail and coordinates. Back, close,
 * region and save clicks all go to AddAddressClickListener instances told apart by their second
 * argument. Nearly every lifecycle step is traced through AppUtils.logRegionPicker.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.AddressManager;
import com.pelverex.ai.util.AppUtils;

/**
 * 添加收货地址页面
 */
public class AddAddressActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;

    public EditText detailInput;      // 详细地址输入框
    public EditText contactInput;    // 联系人输入框
    public EditText phoneInput;      // 手机号输入框
    public TextView regionText;      // 地区显示文本
    public AddressManager addressService;
    
    public String province;          // 省份
    public String city;              // 城市
    public String district;          // 区县
    public String street;            // 街道
    
    // 编辑模式相关
    public boolean editMode = false;
    /**
     * Edit state comes from intent extras: editIndex is -1 and editKeyId is null when the extras
     * are absent.
     */
    public int editIndex;
    public String editKeyId = null;
    
    // 选点获取的经纬度
    public double latitude = 0;
    /**
     * Coordinates stay 0 until edit-mode extras or a returned result supply them.
     */
    public double longitude = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logRegionPicker("[AddAddressActivity] onCreate 开始");
        AppUtils.logRegionPicker("[AddAddressActivity] 设备: " + Build.MANUFACTURER + " " + Build.MODEL);
        AppUtils.logRegionPicker("[AddAddressActivity] 系统: Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        
        // 检测是否是鸿蒙系统
        boolean isHarmonyOS = false;
        // HarmonyOS check. It first looks at the os.name property, then calls
        // android.os.SystemProperties.get on a platform version key through reflection; a
        // non-empty value counts as HarmonyOS. Any failure leaves the flag false, and the result
        // is only logged.
        try {
            String osName = System.getProperty("os.name", "");
            if (osName.contains("Harmony") || osName.contains("harmony")) {
                isHarmonyOS = true;
            } else {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                java.lang.reflect.Method method = clazz.getMethod("get", String.class);
                // The method is static, so the receiver passed to invoke is ignored.
                String version = (String) method.invoke(clazz, "hw_sc.build.platform.version");
                isHarmonyOS = (version != null && !version.isEmpty());
            }
        } catch (Exception e) {}
        AppUtils.logRegionPicker("[AddAddressActivity] 鸿蒙检测: " + isHarmonyOS);
        
        AppUtils.logRegionPicker("[AddAddressActivity] savedInstanceState=" + (savedInstanceState != null ? "非空(重建)" : "null(首次)"));
        
        setContentView(R.layout.activity_add_address);
        AppUtils.logRegionPicker("[AddAddressActivity] setContentView 完成");
        
        addressService = AddressManager.getInstance(this);
        
        // 检查是否是编辑模式
        Intent intent = getIntent();
        editMode = intent.getBooleanExtra("edit_mode", false);
        editIndex = intent.getIntExtra("address_index", -1);
        editKeyId = intent.getStringExtra("keyid");
        AppUtils.logRegionPicker("[AddAddressActivity] isEditMode=" + editMode + ", editIndex=" + editIndex + ", editKeyid=" + editKeyId);
        
        // 返回按钮
        ImageView backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new AddAddressClickListener(this, 0));
        }
        
        // 关闭按钮
        ImageView closeButton = findViewById(R.id.close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(new AddAddressClickListener(this, 1));
        }

        regionText = findViewById(R.id.region_text);
        detailInput = findViewById(R.id.input_detail_address);
        contactInput = findViewById(R.id.input_contact_name);
        phoneInput = findViewById(R.id.input_phone_number);

        View regionPicker = findViewById(R.id.ll_region_picker);
        if (regionPicker != null) {
            AppUtils.logRegionPicker("[AddAddressActivity] ll_region_picker 找到, 设置点击监听");
            regionPicker.setOnClickListener(new AddAddressClickListener(this, 2));
        } else {
            AppUtils.logRegionPicker("[AddAddressActivity] ERROR: ll_region_picker 为 null! findViewById 没找到!");
        }

        // 编辑模式：填充数据
        if (editMode) {
            Intent editIntent = getIntent();
            String pro = editIntent.getStringExtra("province");
            String cit = editIntent.getStringExtra("city");
            String dis = editIntent.getStringExtra("district");
            String str = editIntent.getStringExtra("street");
            String det = editIntent.getStringExtra("detail_address");
            
            // Missing extras become empty strings, so the isEmpty checks below never see null.
            province = pro != null ? pro : "";
            city = cit != null ? cit : "";
            district = dis != null ? dis : "";
            street = str != null ? str : "";
            
            // 显示地区
            if (!province.isEmpty()) {
                // Shown only when a province is present; empty city, district or street parts
                // still leave their separating spaces.
                String regionDisplay = province + " " + city + " " + district + " " + street;
                regionText.setText(regionDisplay);
            }
            
            // 填充详细地址（去除区县前缀和街道后缀）
            if (det != null && !det.isEmpty()) {
                // Cleanup order: a leading district name is removed first, then a trailing suffix
                // built from the street by LogHelper.AppLogger.extractJsonString with "(" and ")",
                // then the outer whitespace.
                String cleanDetail = det;
                
                // 去掉区县前缀
                if (dis != null && !dis.isEmpty()) {
                    // The prefix is removed only when the detail really starts with it. Example:
                    // district "D" and detail "D12 Road" leave "12 Road".
                    if (cleanDetail.startsWith(dis)) {
                        cleanDetail = cleanDetail.substring(dis.length());
                    }
                }
                
                // 去掉后缀 "(xxx)"
                if (str != null && !str.isEmpty()) {
                    String streetSuffix = LogHelper.AppLogger.extractJsonString("(", str, ")");
                    // The suffix is removed only if the detail ends with it exactly.
                    if (cleanDetail.endsWith(streetSuffix)) {
                        cleanDetail = cleanDetail.substring(0, cleanDetail.length() - streetSuffix.length());
                    }
                }
                
                detailInput.setText(cleanDetail.trim());
            }
            
            // 填充联系人和电话
            contactInput.setText(editIntent.getStringExtra("contact_name"));
            phoneInput.setText(editIntent.getStringExtra("phone_number"));
            
            // 获取经纬度
            latitude = editIntent.getDoubleExtra("latitude", 0);
            longitude = editIntent.getDoubleExtra("longitude", 0);
        }

        View saveBtn = findViewById(R.id.btn_save_address);
        // Unlike the other controls, the save button is not null-checked, so the layout must
        // contain it.
        saveBtn.setOnClickListener(new AddAddressClickListener(this, 3));
        
        AppUtils.logRegionPicker("[AddAddressActivity] onCreate 结束");
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Acts only on request code 1 with RESULT_OK and non-null data. Any other result,
        // including a cancelled one, changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // 获取返回的地址信息
            String provinceStr = data.getStringExtra("province");
            String cityStr = data.getStringExtra("city");
            String districtStr = data.getStringExtra("district");
            String streetStr = data.getStringExtra("street");
            
            // 返回值非空时覆盖省市区街道
            if (provinceStr != null && !provinceStr.isEmpty()) province = provinceStr;
            // Empty or missing values keep the previous part, so a partial result updates only the
            // parts it carries.
            if (cityStr != null && !cityStr.isEmpty()) city = cityStr;
            if (districtStr != null && !districtStr.isEmpty()) district = districtStr;
            if (streetStr != null && !streetStr.isEmpty()) street = streetStr;
            
            // 更新地区显示
            if (province != null && !province.isEmpty() && city != null && !city.isEmpty() 
                    && district != null && !district.isEmpty() && street != null && !street.isEmpty()) {
                // The label changes only when all four parts are non-empty. In a new-address form
                // the parts may still be null here, which the checks above allow for.
                String regionDisplay = province + " " + city + " " + district + " " + street;
                regionText.setText(regionDisplay);
            }
            
            // 更新详细地址
            String addressExtra = data.getStringExtra("detail_address");
            // A non-empty detail replaces the field text. The district and street cleanup from
            // edit mode is not applied to it.
            if (addressExtra != null && !addressExtra.isEmpty()) {
                detailInput.setText(addressExtra);
            }
            
            // 获取经纬度
            latitude = data.getDoubleExtra("latitude", 0);
            // Both coordinates are always overwritten, so a result without them resets both to 0.
            longitude = data.getDoubleExtra("longitude", 0);
        }
    }
    
    @Override
    public final void finish() {
        // Logs the full call stack of whatever is finishing this screen. The Exception exists only
        // to capture the trace and is never thrown.
        AppUtils.logRegionPicker("[AddAddressActivity] finish() 被调用! 堆栈跟踪:");
        AppUtils.logRegionPicker("[AddAddressActivity]   " + Log.getStackTraceString(new Exception("finish调用追踪")));
        super.finish();
    }
    
    @Override
    public final void onBackPressed() {
        AppUtils.logRegionPicker("[AddAddressActivity] onBackPressed() - 用户按返回键");
        super.onBackPressed();
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        AppUtils.logRegionPicker("[AddAddressActivity] onDestroy() - Activity 正在销毁");
    }
    
    /**
     * These lifecycle hooks only add trace logging around the default behaviour.
     */
    @Override
    public final void onPause() {
        super.onPause();
        AppUtils.logRegionPicker("[AddAddressActivity] onPause()");
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        AppUtils.logRegionPicker("[AddAddressActivity] onStop()");
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        AppUtils.logRegionPicker("[AddAddressActivity] onResume()");
    }

}
