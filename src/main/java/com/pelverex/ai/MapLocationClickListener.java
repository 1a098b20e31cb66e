/*
 * Handles three buttons of MapLocationActivity by mode: 0 closes the screen, 1 returns the chosen
 * address to the caller, and any other mode recenters the map on the last known position.
 * Returning an address first checks the displayed text. It then copies the address parts into a
 * result Intent, converts the target coordinates with an offset formula and finishes with
 * RESULT_OK.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;

public final class MapLocationClickListener implements View.OnClickListener {
    public final int mode;
    public final MapLocationActivity activity;

    public MapLocationClickListener(MapLocationActivity a, int i) {
        this.mode = i;
        this.activity = a;
    }

    @Override
    public final void onClick(View v) {
        MapLocationActivity a = this.activity;
        switch (this.mode) {
            case 0:
                int i = MapLocationActivity.MODE_DEFAULT;
                a.finish();
                break;
            case 1:
                int i2 = MapLocationActivity.MODE_DEFAULT;
                try {
                    String basicAddr = a.addressText.getText().toString();
                    String detailAddr = a.detailText.getText().toString();
                    // An empty address, or any placeholder shown while locating or after a
                    // location failure, counts as no address; the user gets a toast and the screen
                    // stays open.
                    if (basicAddr.isEmpty() || basicAddr.equals("定位中...") || basicAddr.equals("定位权限被拒绝")
                            || basicAddr.equals("定位服务初始化失败") || basicAddr.equals("请开启手机定位服务")) {
                        Toast.makeText(a, "请先获取有效地址", Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        Intent result = new Intent();
                        // 地址字段
                        result.putExtra("basic_address", basicAddr);
                        result.putExtra("detail_address", detailAddr);
                        // A missing province, city or district is sent as an empty string, so the
                        // caller never gets null for them.
                        result.putExtra("province", a.province != null ? a.province : "");
                        result.putExtra("city", a.city != null ? a.city : "");
                        result.putExtra("district", a.district != null ? a.district : "");
                        result.putExtra("street", a.extractStreet());
                        // 坐标字段
                        if (a.currentLatLng != null) {
                            // 坐标偏移转换
                            double lat = a.currentLatLng.latitude;
                            double lon = a.currentLatLng.longitude;
                            // Removes the fixed offsets, then converts the point to polar form
                            // with small sine and cosine corrections and recombines it as latitude
                            // = z·sin(t), longitude = z·cos(t). Example: lat 0.006 and lon 0.0065
                            // give x = y = 0, so z = 0 and the output is (0, 0).
                            double x = lon - 0.0065;
                            double y = lat - 0.006;
                            double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
                            double t = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
                            LatLng converted = new LatLng(z * Math.sin(t), z * Math.cos(t));
                            result.putExtra("latitude", converted.latitude);
                            result.putExtra("longitude", converted.longitude);
                        }
                        // The result is set before finish so that it reaches the caller.
                        a.setResult(Activity.RESULT_OK, result);
                        a.finish();
                        Log.d("MapLocationActivity", "采用地址成功: " + basicAddr + " " + detailAddr);
                        break;
                    }
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.B(e, new StringBuilder("采用地址失败: "), "MapLocationActivity");
                    Toast.makeText(a, "采用地址失败", Toast.LENGTH_SHORT).show();
                    break;
                }
            default:
                // 返回当前位置
                if (a.lastLatLng != null) {
                    MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(a.lastLatLng, 17.0F);
                    a.baiduMap.animateMapStatus(update);
                    a.reverseGeocode(a.lastLatLng);
                    Log.d("MapLocationActivity", "已返回当前位置: " + a.lastLatLng.latitude + ", " + a.lastLatLng.longitude);
                } else {
                    Toast.makeText(a, "正在获取当前位置，请稍候", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
