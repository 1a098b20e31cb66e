/*
 * Shows a Baidu map with the device's current position and the address found for it. onCreate
 * binds the views and gives the back, confirm and locate buttons one shared click listener,
 * passing codes 0, 1 and 2. It also attaches a map-status listener, then either asks for
 * fine-location permission or starts locating at once; onRequestPermissionsResult continues the
 * same path after the user answers. startLocation sends repeated fixes to MapLocationReceiver, and
 * reverseGeocode sends the results of coordinate-to-address lookups to MapGeocodeResultListener.
 * Each of these helpers receives this activity, so the public fields act as state they share.
 */
package com.pelverex.ai;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.pelverex.ai.util.AppUtils;

/**
 * 地图位置选择Activity
 */
public class MapLocationActivity extends AppCompatActivity {
    private static final String TAG = "MapLocationActivity";

    /**
     * Only this request code is handled in onRequestPermissionsResult; results for any other code
     * are passed to super and otherwise ignored.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    public static final int MODE_DEFAULT = 0;

    // UI组件
    public MapView mapView;
    public BaiduMap baiduMap;
    public TextView addressText;
    public TextView detailText;

    // 百度定位相关
    public LocationClient locationClient;

    // 地理编码相关
    public GeoCoder geoCoder;

    // 当前位置相关
    public LatLng currentLatLng;
    public LatLng lastLatLng;
    public boolean autoLocate = true;
    public boolean isLocating = false;

    // 地址信息
    public String province;
    public String city;
    public String district;
    public String street;

    /**
     * 提取行政街道信息
     * 从地址文本中提取"xxx街道"、"xxx镇"、"xxx乡"等信息
     */
    public final String extractStreet() {
        String addressStr = addressText.getText().toString();
        if (addressStr == null || addressStr.isEmpty()) return "";

        // 移除省市区信息后提取街道信息
        String remaining = addressStr;
        // Only the first occurrence of each name is removed, in province, city, district order,
        // and the name is quoted so it is matched literally rather than as a regex. For example,
        // with province 广东省, city 深圳市 and district 南山区, the address 广东省深圳市南山区粤海街道 leaves 粤海街道.
        if (province != null && !province.isEmpty()) {
            remaining = remaining.replaceFirst(java.util.regex.Pattern.quote(province), "");
        }
        if (city != null && !city.isEmpty()) {
            remaining = remaining.replaceFirst(java.util.regex.Pattern.quote(city), "");
        }
        if (district != null && !district.isEmpty()) {
            remaining = remaining.replaceFirst(java.util.regex.Pattern.quote(district), "");
        }

        // 提取"xxx街道"、"xxx镇"、"xxx乡"
        java.util.regex.Pattern streetPattern = java.util.regex.Pattern.compile("([^街道镇乡]{1,6}(?:街道|镇|乡))");
        java.util.regex.Matcher streetMatcher = streetPattern.matcher(remaining);
        if (streetMatcher.find()) {
            String result = streetMatcher.group(1);
            Log.d(TAG, "提取到行政街道: " + result + " (剩余: " + remaining + ")");
            return result;
        }
        Log.w(TAG, "未能提取行政街道, remaining=" + remaining);
        // A failed match returns the same empty string as an empty address, so callers cannot tell
        // the two cases apart.
        return "";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);

        Log.d(TAG, "onCreate开始");

        // 返回按钮
        ImageView backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            // The integer passed with this activity tells the shared listener which button fired:
            // 0 is back, 1 is confirm and 2 is locate.
            backButton.setOnClickListener(new MapLocationClickListener(this, 0));
        }

        // 地址显示
        addressText = findViewById(R.id.address_text);
        detailText = findViewById(R.id.detail_text);

        // 确认按钮
        Button confirmButton = findViewById(R.id.confirm_button);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new MapLocationClickListener(this, 1));
        }

        // 定位按钮
        ImageView locationButton = findViewById(R.id.location_button);
        if (locationButton != null) {
            locationButton.setOnClickListener(new MapLocationClickListener(this, 2));
        }

        Log.d(TAG, "initViews完成");

        // 初始化地图
        try {
            // If the map view is missing or getMap fails, the exception is only logged and
            // baiduMap may stay null. This is why the lifecycle methods null-check mapView and
            // baiduMap.
            mapView = findViewById(R.id.map_view);
            baiduMap = mapView.getMap();

            // 设置地图属性
            baiduMap.setMyLocationEnabled(true);

            // 设置地图状态变化监听
            baiduMap.setOnMapStatusChangeListener(new MapStatusListener(this));
            Log.d(TAG, "获取地图控件成功");
        } catch (Exception e) {
            Log.e(TAG, "初始化地图失败: " + e.getMessage());
        }

        // 检查定位权限
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // When permission is not yet granted, startLocation runs only later, from
            // onRequestPermissionsResult, and only if the user grants it.
            AppUtils.showPermissionRationale(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION, null);
        } else {
            // 开始定位
            startLocation();
        }

        Log.d(TAG, "onCreate完成");
    }

    /**
     * 开始定位
     */
    public final void startLocation() {
        // 先检查系统定位开关
        android.location.LocationManager locationManager = 
            (android.location.LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        if (locationManager != null) {
            gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        }
        
        // With both system providers off, no LocationClient is created. locationClient then stays
        // null, so onResume has nothing to restart until startLocation runs again.
        if (!gpsEnabled && !networkEnabled) {
            Toast.makeText(this, "请开启手机定位服务", Toast.LENGTH_LONG).show();
            addressText.setText("请开启手机定位服务");
            detailText.setText("");
            return;
        }
        
        try {
            // Every call builds a new client and registers a new receiver on it.
            locationClient = new LocationClient(getApplicationContext());

            // 设置定位参数
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            // Fixes use bd09ll coordinates. A scan span of 1000 ms makes the client report roughly
            // once per second while it is started, not just once.
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);
            option.setIsNeedAddress(true);
            option.setOpenGps(true);
            option.setLocationNotify(true);
            option.setIsNeedLocationDescribe(true);
            option.setIsNeedLocationPoiList(true);
            option.setIgnoreKillProcess(false);
            option.SetIgnoreCacheException(false);
            option.setEnableSimulateGps(false);

            locationClient.setLocOption(option);

            // 注册定位监听
            locationClient.registerLocationListener(new MapLocationReceiver(this));

            // 开始定位
            locationClient.start();
            Log.d(TAG, "定位服务已启动");

        } catch (Exception e) {
            Log.e(TAG, "初始化定位服务失败: " + e.getMessage());
            // If this fails after the constructor ran, locationClient may be set but not started;
            // onResume would then try to start it.
            addressText.setText("定位服务初始化失败");
        }
    }

    /**
     * 反地理编码（坐标转地址）
     */
    public final void reverseGeocode(LatLng latLng) {
        // A null coordinate is ignored silently and no lookup is made.
        if (latLng == null) return;

        Log.d(TAG, "执行反地理编码: " + latLng.latitude + "," + latLng.longitude);

        // 延迟初始化GeoCoder
        if (geoCoder == null) {
            // The GeoCoder is created lazily on first use. If creation fails, the field is reset
            // to null, so every later call tries to create it again.
            try {
                geoCoder = GeoCoder.newInstance();
                geoCoder.setOnGetGeoCodeResultListener(new MapGeocodeResultListener(this));
                Log.d(TAG, "GeoCoder初始化成功");
            } catch (Exception e) {
                Log.e(TAG, "GeoCoder初始化失败: " + e.getMessage());
                geoCoder = null;
            }
        }

        // 如果GeoCoder初始化失败，记录错误
        if (geoCoder == null) {
            Log.e(TAG, "百度GeoCoder未初始化");
            return;
        }

        ReverseGeoCodeOption option = new ReverseGeoCodeOption();
        option.location(latLng);
        // The lookup is asynchronous: this method returns at once, and the address arrives later
        // in MapGeocodeResultListener.
        geoCoder.reverseGeoCode(option);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // This restarts a client that onPause stopped, so updates run only while the activity is
        // in the foreground.
        if (locationClient != null && !locationClient.isStarted()) {
            locationClient.start();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // 停止定位
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }

        // 关闭定位图层
        if (baiduMap != null) {
            baiduMap.setMyLocationEnabled(false);
        }

        // 销毁地图
        if (mapView != null) {
            mapView.onDestroy();
        }

        // 释放GeoCoder
        if (geoCoder != null) {
            geoCoder.destroy();
        }
    }

    // 权限验证
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // An empty result array, as when the request is cancelled, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation();
            } else {
                // 权限被拒绝
                Toast.makeText(this, "定位权限被拒绝，无法显示当前位置", Toast.LENGTH_SHORT).show();
                addressText.setText("定位权限被拒绝");
            }
        }
    }
}
