/*
 * Processes the product-detail reply off the UI thread: it cuts the JSON text out of a possibly
 * HTML-wrapped body, checks the business code, fills ProductDetailActivity.product with spec
 * groups, SKUs, scalar fields and detail items, caches the JSON text per product id, and finally
 * posts a runnable to the UI thread. Scalar fields come from extractJsonField working on raw text,
 * while specs, skus and looppic are read with real JSON parsers. When nothing useful can be
 * extracted, the body markup is shown instead of the structured page.
 */
package com.pelverex.ai;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverex.ai.model.SkuModel;
import com.pelverex.ai.model.SpecGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 详情 okhttp 回调
 */
public final class ProductDetailCallback implements Callback {
    public final ProductDetailActivity activity;

    public ProductDetailCallback(ProductDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("ProductDetail",
                "详情请求IO异常: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        // Mode 1 is posted for an I/O failure, mode 0 for a non-2xx status below.
        activity.runOnUiThread(new ProductDetailRefreshRunnable(this, 1));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.d("ProductDetail",
                "详情响应状态码: " + response.code());
        if (!response.isSuccessful()) {
            Log.e("ProductDetail",
                    "详情请求失败，状态码: " + response.code());
            activity.runOnUiThread(new ProductDetailRefreshRunnable(this, 0));
            response.close();
            return;
        }
        // The status check runs first, so a failed request is still reported; only a successful
        // reply for a finishing or destroyed activity is dropped without parsing or UI work.
        if (activity.isFinishing() || activity.isDestroyed()) {
            Log.d("ProductDetail",
                    "Activity已销毁，跳过JSON解析");
            response.close();
            return;
        }
        Log.d("ProductDetail",
                "响应Content-Type: " + response.header("Content-Type", ""));
        String rawOutput = response.body().string();
        Log.d("ProductDetail",
                "原始数据前200字符: " + (rawOutput.length() > 200 ? rawOutput.substring(0, 200) : rawOutput));

        // Despite its name, code holds the extracted JSON text that every later step parses.
        String code;
        String yprice;
        String nameStr = rawOutput;
        if (nameStr.isEmpty()) {
            code = nameStr;
        } else {
            // For an HTML-wrapped body, the text between the end of the opening html tag and the
            // closing tag (or the end of input) is trimmed and cut to start at its first '{'.
            // Example: <html><body>{"code":"0"}</body></html> yields {"code":"0"}</body>, keeping
            // the trailing markup.
            int htmlStart = nameStr.indexOf("<html");
            if (htmlStart >= 0) {
                int htmlEnd = nameStr.indexOf('>', htmlStart);
                if (htmlEnd >= 0) {
                    int contentStart = nameStr.indexOf("</html>", htmlEnd + 1);
                    if (contentStart < 0) contentStart = nameStr.length();
                    code = nameStr.substring(htmlEnd + 1, contentStart).trim();
                    if (!code.startsWith("{")) {
                        int jsonStart = code.indexOf('{');
                        if (jsonStart >= 0) code = code.substring(jsonStart);
                    }
                } else {
                    // An opening html tag without a closing '>' leaves the raw text unchanged.
                    code = nameStr;
                }
            } else {
                // Plain bodies drop any prefix before the first '{'; a body with no '{' is kept as
                // is and then fails the code check.
                int jsonStart = nameStr.indexOf('{');
                if (jsonStart >= 0) {
                    code = nameStr.substring(jsonStart).trim();
                } else {
                    code = nameStr;
                }
            }
        }

        Log.d("ProductDetail",
                "提取后JSON总长度: " + code.length() + ", 前200字符: " + (code.length() > 200 ? code.substring(0, 200) : code));
        // The tail is logged separately so a cut-off JSON reply can be spotted.
        if (code.length() > 200) {
            Log.d("ProductDetail",
                    "提取后JSON末尾200字符: ..." + code.substring(code.length() - 200));
        }

        String apiCode = ProductDetailActivity.extractJsonString(code, "code");
        // Any code other than the string "0", including a missing one, stops here with mode 0 and
        // leaves product untouched.
        if (!"0".equals(apiCode)) {
            Log.e("ProductDetail",
                    "详情接口返回code=" + apiCode);
            activity.runOnUiThread(new ProductDetailRunnable(activity, 0));
            return;
        }

        // 定位 "data": 之后的第一个 '{'，找不到时从头开始
        int dataPos = code.indexOf("\"data\":");
        // Example: in {"code":"0","data":{ the key starts at 12, the search starts at 18 and finds
        // the brace at 19, so dataSection begins with the data object and keys appearing earlier
        // in the text cannot be picked up.
        int dOff = dataPos >= 0 ? dataPos + 6 : 0;
        int braceStart = dataPos >= 0 ? code.indexOf('{', dOff) : -1;
        int braceStart2 = braceStart >= 0 ? braceStart : 0;
        String dataSection = code.substring(braceStart2);
        String name = ProductDetailActivity.extractJsonString(dataSection, "name");
        String title = ProductDetailActivity.extractJsonString(dataSection, "title");
        yprice = ProductDetailActivity.extractJsonString(dataSection, "yprice");
        String type = ProductDetailActivity.extractJsonString(dataSection, "guige");
        String describe = ProductDetailActivity.extractJsonString(dataSection, "info");
        // Keys are passed exactly as the server sends them; config ends up holding salecount and
        // type holds guige.
        String picture = ProductDetailActivity.extractJsonString(dataSection, "图片");
        String config = ProductDetailActivity.extractJsonString(dataSection, "salecount");

        // Raw lists are filled with SpecGroup and later SkuModel objects and handed to the product
        // setters below.
        ArrayList result = new ArrayList();
        try {
            JSONTokener build = new JSONTokener(code);
            // JSONObject reads only the first object from the tokener, so markup left after the
            // closing brace does not stop this parse.
            JSONObject jsonObject = new JSONObject(build);
            JSONObject dataObj = jsonObject.optJSONObject("data");
            if (dataObj != null) {
                JSONArray specsArray = dataObj.optJSONArray("specs");
                if (specsArray != null) {
                    for (int i = 0; i < specsArray.length(); i++) {
                        // getJSONObject throws on a non-object entry; the catch then ends the
                        // loop, but groups already added stay in result.
                        JSONObject specObj = specsArray.getJSONObject(i);
                        SpecGroup group = new SpecGroup();
                        group.setName(specObj.optString("name", ""));
                        group.setId(specObj.optString("id", ""));
                        JSONArray valuesArray = specObj.optJSONArray("values");
                        if (valuesArray != null) {
                            for (int j = 0; j < valuesArray.length(); j++) {
                                JSONObject valObj = valuesArray.getJSONObject(j);
                                SpecGroup.SpecValue value = new SpecGroup.SpecValue();
                                value.setName(valObj.optString("name", ""));
                                value.setPicture(valObj.optString("picture", ""));
                                value.setDesc(valObj.optString("desc", ""));
                                group.getValues().add(value);
                            }
                        }
                        // A group with no values is dropped, so every stored group offers at least
                        // one choice.
                        if (!group.getValues().isEmpty()) {
                            result.add(group);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ProductDetail",
                    "解析specs失败: " + e.getMessage());
        }

        ArrayList skuList = new ArrayList();
        try {
            // The text is parsed a second time so a failure in the specs block cannot prevent SKU
            // parsing, and the reverse.
            JSONTokener build = new JSONTokener(code);
            JSONObject jsonObject = new JSONObject(build);
            JSONObject dataObj = jsonObject.optJSONObject("data");
            if (dataObj != null) {
                JSONArray skusArray = dataObj.optJSONArray("skus");
                if (skusArray != null) {
                    for (int i = 0; i < skusArray.length(); i++) {
                        JSONObject skuObj = skusArray.getJSONObject(i);
                        SkuModel sku = new SkuModel();
                        sku.setId(skuObj.optString("id", ""));
                        sku.setSkuCode(skuObj.optString("skuCode", ""));
                        sku.setPrice(skuObj.optString("price", ""));
                        sku.setOldPrice(skuObj.optString("oldPrice", ""));
                        // Missing inventory counts as 0; missing string fields become empty
                        // strings.
                        sku.setInventory(skuObj.optInt("inventory", 0));
                        sku.setPicture(skuObj.optString("picture", ""));
                        JSONArray specsArray = skuObj.optJSONArray("specs");
                        if (specsArray != null) {
                            for (int j = 0; j < specsArray.length(); j++) {
                                JSONObject specObj = specsArray.getJSONObject(j);
                                SkuModel.SkuSpec spec = new SkuModel.SkuSpec();
                                spec.setName(specObj.optString("name", ""));
                                spec.setValueName(specObj.optString("valueName", ""));
                                sku.getSpecs().add(spec);
                            }
                        }
                        // Unlike spec groups, a SKU is kept even when its specs array is missing
                        // or empty.
                        skuList.add(sku);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ProductDetail",
                    "解析skus失败: " + e.getMessage());
        }

        // Specs and SKUs are stored even when the scalar fields later turn out empty and the HTML
        // fallback returns early.
        activity.product.setSpecs(result);
        activity.product.setSkus(skuList);
        Log.d("ProductDetail",
                "specs组数=" + result.size() + ", skus数=" + skuList.size());

        ArrayList extracted = ProductDetailActivity.parseReviews(code);
        // detailItems is replaced in place, dropping items from any earlier load before the UI
        // runnable is posted.
        activity.reviews.clear();
        activity.reviews.addAll(extracted);

        String productId = activity.product.getId();
        // The cache file is named say_<id>.json in the app cache directory and is overwritten on
        // each successful load; write errors are only logged and do not stop the display.
        if (productId != null && !productId.isEmpty() && !code.isEmpty()) {
            try {
                File cacheFile = new File(activity.getCacheDir(), "say_" + productId + ".json");
                FileOutputStream fos = new FileOutputStream(cacheFile);
                try {
                    fos.write(code.getBytes("UTF-8"));
                } finally {
                    fos.close();
                }
                Log.d("ProductDetail",
                        "say已缓存: " + cacheFile.length() + "字节");
            } catch (Exception e) {
                Log.e("ProductDetail",
                        "保存say缓存失败: " + e.getMessage());
            }
        }

        String looppic = null;
        try {
            // Gson's parseString rejects text left after the JSON object, so a body with trailing
            // markup throws here and looppic falls back to the manual extraction below.
            int jsonStart = code.indexOf("{");
            if (jsonStart >= 0) {
                String jsonOnly = code.substring(jsonStart);
                JsonObject gsonObj = JsonParser.parseString(jsonOnly).getAsJsonObject();
                if (gsonObj.has("data")) {
                    JsonObject dataObj = gsonObj.getAsJsonObject("data");
                    if (dataObj.has("looppic")) {
                        JsonElement looppicEl = dataObj.get("looppic");
                        // Only a primitive looppic is taken; an array or object value also leads
                        // to the fallback.
                        if (looppicEl.isJsonPrimitive()) {
                            looppic = looppicEl.getAsString();
                            Log.d("ProductDetail",
                                    "Gson提取looppic成功: " + looppic);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ProductDetail",
                    "Gson解析looppic失败: " + e.getMessage());
        }
        if (looppic == null) {
            looppic = ProductDetailActivity.extractJsonString(dataSection, "looppic");
            Log.w("ProductDetail",
                    "手动提取looppic: " + looppic);
        }
        // From here looppic is never null, so the emptiness check below can call isEmpty on it.
        if (looppic == null) looppic = "";

        Log.d("ProductDetail",
                "looppic=[" + looppic + "], info长度=" + describe.length());

        // Only when name, looppic and info are all empty is the reply treated as unusable; any one
        // of them is enough to render the structured page.
        if (name.isEmpty() && looppic.isEmpty() && describe.isEmpty()) {
            Log.e("ProductDetail",
                    "手动提取所有字段均空，尝试加载原始HTML");
            String htmlContent = "";
            if (!rawOutput.isEmpty()) {
                int bodyStart = rawOutput.indexOf("<body");
                if (bodyStart >= 0) {
                    // indexOf returns -1 when the tag has no '>', so tagEnd becomes 0 and the cut
                    // starts at the beginning of the text. Example: <body class="a">hi</body>
                    // yields hi.
                    int tagEnd = rawOutput.indexOf('>', bodyStart) + 1;
                    int bodyEnd = rawOutput.indexOf("</body>", tagEnd);
                    if (bodyEnd >= 0) {
                        htmlContent = rawOutput.substring(tagEnd, bodyEnd);
                    } else {
                        htmlContent = rawOutput.substring(tagEnd);
                    }
                } else {
                    int htmlStart = rawOutput.indexOf("<html");
                    if (htmlStart >= 0) {
                        int tagEnd = rawOutput.indexOf('>', htmlStart) + 1;
                        int htmlEnd = rawOutput.indexOf("</html>", tagEnd);
                        if (htmlEnd >= 0) {
                            htmlContent = rawOutput.substring(tagEnd, htmlEnd);
                        } else {
                            htmlContent = rawOutput.substring(tagEnd);
                        }
                    } else {
                        // A body with neither a body nor an html tag is displayed whole.
                        htmlContent = rawOutput;
                    }
                }
            }
            if (htmlContent != null && !htmlContent.isEmpty()) {
                activity.runOnUiThread(new ProductDetailHtmlRunnable(activity, htmlContent, 0));
            } else {
                // Mode 1 reports that neither structured data nor markup is available.
                activity.runOnUiThread(new ProductDetailRunnable(activity, 1));
            }
            // Returning here leaves the scalar product fields from any earlier load in place.
            return;
        }

        // An empty name keeps the product's existing name, while every other field is overwritten
        // even when empty.
        if (!name.isEmpty()) {
            activity.product.setName(name);
        }
        activity.product.setTitle(title);
        activity.product.setYprice(yprice);
        activity.product.setGuige(type);
        activity.product.setSalecount(config);
        activity.product.setLooppic(looppic);
        activity.product.setInfo(describe);
        activity.product.setImageUrl(picture);

        // DispatchRunnable gets mode 9 together with the salecount and guige strings, only after
        // product has been fully updated.
        activity.runOnUiThread(new DispatchRunnable(9, activity, config, type));
    }
}
