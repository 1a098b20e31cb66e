/*
 * Handles the clicks of the add and edit address screen, chosen by action code: going back,
 * opening the map location picker, opening the region picker, or saving. The region picker opens
 * at street level, with province, city and district preset, when those three are chosen but the
 * street is not; otherwise it starts from the top. A failure to show either dialog is logged and
 * rethrown. Saving validates the region, the text fields and the phone number, updates the local
 * AddressManager list, and then sends the address to the server. When an existing server record is
 * being edited, an edit request runs first.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.receiver.TaskRunnable;
import strings.StringUtil;
import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.model.Address;
import com.pelverex.ai.service.AddressManager;
import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.GetJsonTask;
import com.pelverex.ai.view.RegionPickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddAddressClickListener implements View.OnClickListener {
    public final int action;
    public final AddAddressActivity activity;

    public AddAddressClickListener(AddAddressActivity addressActivity, int action) {
        this.action = action;
        activity = addressActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (action){
            case 0:
                int defaultValue = AddAddressActivity.DEFAULT_VALUE;
                activity.finish();
                break;
            case 1:
                int defaultValue_1 = AddAddressActivity.DEFAULT_VALUE;
                activity.getClass();
                // Request code 1 tags this result when the map picker returns to the activity.
                activity.startActivityForResult(new Intent(activity, MapLocationActivity.class), 1);
                break;
            case 2:
                int defaultValue_2 = AddAddressActivity.DEFAULT_VALUE;
                AppUtils.logRegionPicker("[AddAddressActivity] ===== ll_region_picker \u88ab\u70b9\u51fb =====");
                AppUtils.logRegionPicker("[AddAddressActivity] \u5f53\u524d\u72b6\u6001: selProvince=" + activity.province + ", selCity=" + activity.city + ", selDistrict=" + activity.district + ", selStreet=" + activity.street);
                AppUtils.logRegionPicker("[AddAddressActivity] Activity.isFinishing=" + activity.isFinishing() + ", isDestroyed=" + activity.isDestroyed());
                // Street level needs all three upper levels non-empty and the street empty. Once a
                // street is set, or any upper level is missing, the picker starts again from the
                // province.
                if ((activity.province != null && !activity.province.isEmpty() && activity.city != null && !activity.city.isEmpty() && activity.district != null && !activity.district.isEmpty() && (activity.street == null || activity.street.isEmpty()))) {
                    AppUtils.logRegionPicker("[AddAddressActivity] \u8d70\u9884\u9009\u8857\u9053\u5206\u652f (openRegionPickerAtStreetLevel)");
                    AddAddressActivity host = activity;
                    AppUtils.logRegionPicker("[AddAddressActivity] openRegionPickerAtStreetLevel \u5f00\u59cb");
                    AppUtils.logRegionPicker("[AddAddressActivity]   \u9884\u9009\u6570\u636e: prov=" + host.province + ", city=" + host.city + ", dist=" + host.district);
                    RegionPickerDialog streetDialog = new RegionPickerDialog();
                    String presetProvince = host.province;
                    String presetCity = host.city;
                    String presetDistrict = host.district;
                    streetDialog.preProvince = presetProvince;
                    streetDialog.preCity = presetCity;
                    streetDialog.preDistrict = presetDistrict;
                    // The street-level picker gets an AddAddressHolder with mode 1, while the full
                    // picker gets mode 0.
                    AddAddressHolder regionListener = new AddAddressHolder(host, 1);
                    AppUtils.logRegionPicker("[RegionPickerDialog] setOnRegionSelectedListener: listener=".concat("\u8bbe\u7f6e"));
                    streetDialog.listener = regionListener;
                    AppUtils.logRegionPicker("[AddAddressActivity]   \u51c6\u5907 show() RegionPickerDialog (\u8857\u9053\u7ea7)");
                    try {
                        streetDialog.show2(host.getSupportFragmentManager());
                        AppUtils.logRegionPicker("[AddAddressActivity]   dialog.show() (\u8857\u9053\u7ea7) \u8c03\u7528\u5b8c\u6210");
                        return;
                    } catch (Exception e) {
                        AppUtils.logErrorWithStack("[AddAddressActivity] dialog.show() (\u8857\u9053\u7ea7) \u629b\u51fa\u5f02\u5e38", e);
                        // After logging, the failure is rethrown wrapped in a RuntimeException, so
                        // a dialog that cannot be shown ends the click with an exception instead
                        // of being ignored.
                        throw new RuntimeException("RegionPickerDialog show failed", e);
                    }
                }
                AppUtils.logRegionPicker("[AddAddressActivity] \u6b63\u5e38\u4ece\u5934\u9009\u62e9, \u521b\u5efa RegionPickerDialog");
                RegionPickerDialog dialog = new RegionPickerDialog();
                AddAddressHolder listener = new AddAddressHolder(activity, 0);
                AppUtils.logRegionPicker("[RegionPickerDialog] setOnRegionSelectedListener: listener=".concat("\u8bbe\u7f6e"));
                dialog.listener = listener;
                AppUtils.logRegionPicker("[AddAddressActivity] \u51c6\u5907 show() RegionPickerDialog");
                AppUtils.logRegionPicker("[AddAddressActivity] SupportFragmentManager=" + ((activity.getSupportFragmentManager() != null) ? "非空" : "NULL!"));
                // FragmentManager refuses transactions after its state is saved, which is why this
                // flag is logged before the dialog is shown.
                AppUtils.logRegionPicker("[AddAddressActivity] isStateSaved=" + activity.getSupportFragmentManager().isStateSaved());
                try {
                    dialog.show2(activity.getSupportFragmentManager());
                    AppUtils.logRegionPicker("[AddAddressActivity] dialog.show() \u8c03\u7528\u5b8c\u6210, \u65e0\u5f02\u5e38");
                    return;
                } catch (Exception e) {
                    AppUtils.logErrorWithStack("[AddAddressActivity] dialog.show() \u629b\u51fa\u5f02\u5e38", e);
                    throw new RuntimeException("RegionPickerDialog show failed", e);
                }
            default:
                String detail = f_2.i(activity.detailInput);
                String contact = f_2.i(activity.contactInput);
                String phone = f_2.i(activity.phoneInput);
                // All four region levels are checked before the text fields. A missing street
                // therefore reports the region message even when the fields are also blank.
                if ((activity.province == null || activity.province.isEmpty() || activity.city == null || activity.city.isEmpty() || activity.district == null || activity.district.isEmpty() || activity.street == null || activity.street.isEmpty())) {
                    Toast.makeText(activity, "请完整选择省/市/区/街道", Toast.LENGTH_SHORT).show();
                } else if ((detail.isEmpty() || contact.isEmpty() || phone.isEmpty())) {
                    Toast.makeText(activity, "请填写完整的地址信息", Toast.LENGTH_SHORT).show();
                } else if (phone.matches("^1[3-9]\\d{9}$")) {
                    // An itsid from App is required. Without it, nothing is saved locally or sent,
                    // and only a toast is shown.
                    String itsid = App.getInstance().getItsid();
                    if (itsid != null && !itsid.isEmpty()) {
                        // The first constructor argument joins province, city, district and street
                        // with no separator between them.
                        Address address = new Address(activity.province + activity.city + activity.district + activity.street, detail, contact, phone);
                        address.setProvince(activity.province);
                        address.setCity(activity.city);
                        address.setDistrict(activity.district);
                        address.setStreet(activity.street);
                        address.setLongitude(activity.longitude);
                        address.setLatitude(activity.latitude);
                        if (activity.editKeyId != null) {
                            address.setKeyid(activity.editKeyId);
                        }
                        // In edit mode, the entry at editIndex is replaced in place. An
                        // out-of-range index skips the local change without notice, but the server
                        // request below is still sent.
                        if ((activity.editMode && activity.editIndex >= 0)) {
                            AddressManager manager = activity.addressService;
                            int index = activity.editIndex;
                            if (index >= 0 && index < manager.items.size()) {
                                manager.items.set(index, address);
                                manager.timestamp = System.currentTimeMillis();
                                manager.save();
                            }
                        } else {
                            // A new address is appended. Both paths stamp lastModified before
                            // calling save.
                            AddressManager manager = activity.addressService;
                            manager.items.add(address);
                            manager.timestamp = System.currentTimeMillis();
                            manager.save();
                        }
                        // The save button is disabled before the request is sent, so further taps
                        // cannot start another save meanwhile.
                        activity.findViewById(R.id.btn_save_address).setEnabled(false);
                        // The builder holds the district, the detail and an opening parenthesis.
                        // StringUtil.concat receives the street and the closing parenthesis to
                        // form fullAddress.
                        String fullAddress = StringUtil.concat(new StringBuilder().append(activity.district).append(detail).append("("), activity.street, ")");
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(AppConstants.phoneGoUrl);
                        sb2.append("mbid=11611");
                        sb2.append("&itsid=");
                        sb2.append(itsid);
                        // The save URL is phoneGoUrl followed directly by mbid=11611 and the
                        // itsid; no separator is added here.
                        String saveUrl = sb2.toString();
                        JSONObject body = new JSONObject();
                        try {
                            body.put("address", fullAddress);
                            body.put("province", activity.province == null ? "" : activity.province);
                            body.put("city", activity.city == null ? "" : activity.city);
                            body.put("district", activity.district == null ? "" : activity.district);
                            body.put("street", activity.street == null ? "" : activity.street);
                            // Longitude is sent under the key "w" and latitude under "s".
                            body.put("w", activity.longitude);
                            body.put("s", activity.latitude);
                            body.put("MeFlag", 1);
                            body.put("username", contact);
                            body.put("phone", phone);
                            body.put("delivery", 5);
                            body.put("count", 0);
                            if ((activity.editKeyId != null && !activity.editKeyId.isEmpty())) {
                                body.put("keyid", activity.editKeyId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The task is built before the branch, so the edit path and the direct
                        // path both send the same URL and body.
                        TaskRunnable task = new TaskRunnable(4, activity, saveUrl, body);
                        // When an existing record with a server key is edited, a GetJsonTask first
                        // requests mbid=11612 with that key. The save task is wrapped in a
                        // DeviceEventDispatcher with code 3 and passed as that request's callback.
                        // Otherwise, the save task runs directly on the click thread.
                        if ((activity.editMode && activity.editKeyId != null && !activity.editKeyId.isEmpty())) {
                            StringBuilder editUrlBuilder = new StringBuilder();
                            editUrlBuilder.append(AppConstants.phoneGoUrl);
                            editUrlBuilder.append("mbid=11612");
                            editUrlBuilder.append("&keyvalue=");
                            editUrlBuilder.append(activity.editKeyId);
                            editUrlBuilder.append("&itsid=");
                            editUrlBuilder.append(itsid);
                            String editUrl = editUrlBuilder.toString();
                            new GetJsonTask(editUrl, new DeviceEventDispatcher(task, 3)).execute(new Void[0]);
                        } else {
                            task.run();
                        }
                    } else {
                        Toast.makeText(activity, "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    activity.phoneInput.setError("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7\u7801");
                    activity.phoneInput.requestFocus();
                }
                break;
        }

    }
}
