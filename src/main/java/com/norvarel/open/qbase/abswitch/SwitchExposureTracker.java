/*
 * Sends one tracking event per feature name the first time that feature is looked up, carrying
 * session, device and experiment ids. SwitchManagerImpl owns one instance and calls reportExposure
 * from a background task on each getFeature. It calls reset when new flags arrive, so every
 * feature can be reported again.
 */
package com.norvarel.open.qbase.abswitch;

import android.text.TextUtils;

import com.inno.innosdk.pb.InnoMain;
import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.utils.DeviceUtils;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.abswitch.model.FeaturesItemModel;
import com.norvarel.open.qbase.config.AppConfig;
import com.norvarel.platform.datatracker.DataTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwitchExposureTracker {
    private  final List<String> reportedNames = Collections.synchronizedList(new ArrayList<String>());
    void reportExposure(FeaturesItemModel featuresItemModel, String testIds) {
        if (featuresItemModel == null || reportedNames.contains(featuresItemModel.name)) {
            return;
        }

        // The name is recorded before the checks below. A feature lacking useExpId, or read while
        // the topic is empty, is therefore not retried until reset.
        reportedNames.add(featuresItemModel.name);
        if (TextUtils.isEmpty(featuresItemModel.useExpId) || TextUtils.isEmpty(AppConfig.getTopic())){
            return;
        }
        String memberId = UserSession.getUserId();
        Map<String, Object> paramsMap = new HashMap<String, Object>(6);
        paramsMap.put("topic", AppConfig.getTopic());
        paramsMap.put("tk_id", InnoMain.loadInfo(App.get()));
        paramsMap.put("member_id", memberId);
        paramsMap.put("device_code", DeviceUtils.getDeviceCode(App.get()));
        // hit_exp_ids is the comma-joined list from setTestIds and is left out when no ids are
        // known. use_exp_ids always names this feature's own experiment.
        if (!TextUtils.isEmpty(testIds)) {
            paramsMap.put("hit_exp_ids", testIds);
        }
        paramsMap.put("use_exp_ids", featuresItemModel.useExpId);
        paramsMap.put("timestamp", System.currentTimeMillis());
        DataTracker.newCmdEvent().cmd(17001).map(paramsMap).track();
    }

    void reset(){
        reportedNames.clear();
    }
}
