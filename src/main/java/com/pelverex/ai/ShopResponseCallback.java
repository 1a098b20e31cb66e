/*
 * Serves as the OkHttp callback for two shop requests: mode 0 loads banners and any other mode
 * loads the product list. The response is parsed on OkHttp's worker thread, and results reach the
 * UI thread through TaskRunnable2. TaskRunnable2 mode 0 carries an error message, mode 1 the
 * banner URLs and mode 2 the products. Banner failures are only logged, while product failures
 * always end in a user-visible message.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.model.Product;

import com.pelverex.ai.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 商城 Banner 与商品列表异步加载回调 */
public final class ShopResponseCallback implements Callback {
    public final int mode;
    public final AIShopActivity activity;
    public ShopResponseCallback(AIShopActivity a, int m) { mode = m; activity = a; }
    @Override public final void onFailure(Call call, IOException e) {
        switch (mode) {
            // A banner failure does not notify the UI, so the screen keeps whatever banners it
            // already shows.
            case 0: com.baidu.mapapi.map.f_2.s(e, new StringBuilder("Banner请求异常: "), "AIShopActivity"); break;
            default: com.baidu.mapapi.map.f_2.s(e, new StringBuilder("网络请求异常: "), "AIShopActivity"); activity.runOnUiThread(new TaskRunnable2(activity, 0, "商品加载失败，检查网络后重试")); break;
        }
    }
    @Override public final void onResponse(Call call, Response response) throws IOException {
        switch (mode) {
            case 0: {
                if (!response.isSuccessful()) {
                    Log.e("AIShopActivity", "Banner请求失败，状态码: " + response.code());
                    response.close();
                } else {
                    // An OkHttp body can be read only once, so the string is kept here and used
                    // for both logging and parsing.
                    String responseData = response.body().string();
                    LogHelper.log("Banner数据: ", responseData, "AIShopActivity");
                    List<String> bannerList = new ArrayList<>();
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        // looppic is a comma-separated URL list. For example, "a.jpg, ,b.jpg"
                        // yields ["a.jpg", "b.jpg"] after trimming and dropping blanks.
                        String looppic = jsonObject.optString("looppic", "");
                        if (!looppic.isEmpty()) {
                            String[] bannerUrls = looppic.split(",");
                            for (String url : bannerUrls) {
                                url = url.trim();
                                if (!url.isEmpty()) {
                                    bannerList.add(url);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("AIShopActivity", "Banner JSON解析错误: " + e.getMessage());
                    }
                    // Posted even when parsing failed or found nothing, so the UI receives an
                    // empty list rather than nothing.
                    activity.runOnUiThread(new TaskRunnable2(this, 1, bannerList));
                }
                break;
            }
            default: {
                if (!response.isSuccessful()) {
                    Log.e("AIShopActivity", "请求失败，状态码: " + response.code());
                    response.close();
                    activity.runOnUiThread(new TaskRunnable2(activity, 0, "商品加载失败，请稍后重试"));
                } else {
                    String responseData = response.body().string();
                    LogHelper.log("获取到数据: ", responseData, "AIShopActivity");
                    // Three outcomes follow: null means failure, an empty list means success with
                    // no items, and a filled list means products were found.
                    List<Product> subProducts = new ArrayList<>();
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        String code = jsonObject.optString("code");
                        Log.d("AIShopActivity", "解析JSON - code: " + code);
                        // optString turns a numeric 1 into "1", so both a number and a string code
                        // pass this check. Any other code, or a missing one, counts as failure.
                        if (!"1".equals(code)) {
                            Log.e("AIShopActivity", "接口返回错误: " + jsonObject.optString("msg"));
                            subProducts = null;
                        } else {
                            JSONObject result = jsonObject.optJSONObject("result");
                            if (result != null) {
                                JSONArray goods = result.optJSONArray("goods");
                                // A missing or empty goods array leaves the list empty but not
                                // null, so the UI receives a success with zero products.
                                if (goods != null && goods.length() != 0) {
                                    // Products from every category are flattened into one list,
                                    // keeping category order and then child order.
                                    for (int i = 0; i < goods.length(); i++) {
                                        JSONObject category = goods.optJSONObject(i);
                                        if (category != null) {
                                            category.optString("text", "");
                                            JSONArray children = category.optJSONArray("children");
                                            if (children != null && children.length() != 0) {
                                                for (int j = 0; j < children.length(); j++) {
                                                    JSONObject item = children.optJSONObject(j);
                                                    if (item != null) {
                                                        Product product = new Product();
                                                        product.setId(item.optString("id", ""));
                                                        product.setName(item.optString("name", ""));
                                                        product.setDesc(item.optString("desc", ""));
                                                        // The "price" field fills both price and current
                                                        // price, and "yprice" fills the original price.
                                                        product.setPrice(item.optString("price", "0.00"));
                                                        product.setPrice(item.optString("price", "0.00"));
                                                        product.setYprice(item.optString("yprice", "0.00"));
                                                        product.setSalecount(item.optString("sale", ""));
                                                        product.setType(item.optString("type", ""));
                                                        // A missing image becomes the string "0", stored as
                                                        // both image and image URL.
                                                        String image = item.optString("image", "0");
                                                        product.setImageResource(image);
                                                        product.setImageUrl(image);
                                                        String num = item.optString("num", "");
                                                        // The stock defaults to 999. For example, num "12"
                                                        // gives 12, while an empty or non-numeric value such
                                                        // as "abc" keeps 999.
                                                        int stock = 999;
                                                        if (!num.isEmpty()) {
                                                            try {
                                                                stock = Integer.parseInt(num);
                                                            } catch (NumberFormatException e) {
                                                                // 数量无法解析时保留默认值
                                                            }
                                                        }
                                                        product.setNum(stock);
                                                        subProducts.add(product);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    Log.d("AIShopActivity", "成功解析 " + subProducts.size() + " 个商品");
                                } else {
                                    Log.e("AIShopActivity", "goods 为空");
                                }
                            } else {
                                Log.e("AIShopActivity", "result 为空");
                                subProducts = null;
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("AIShopActivity", "JSON 解析错误: " + e.getMessage());
                        subProducts = null;
                    }
                    // Only the null outcomes (bad code, missing result, JSON error) show the
                    // failure text. An empty list still goes to mode 2.
                    if (subProducts == null) {
                        activity.runOnUiThread(new TaskRunnable2(activity, 0, "商品加载失败，请稍后重试"));
                    } else {
                        activity.runOnUiThread(new TaskRunnable2(this, 2, subProducts));
                    }
                }
                break;
            }
        }
    }
}
