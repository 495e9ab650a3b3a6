/*
 * Turns the result of an image picker into a JSON string for JNI.onChooseImageComplete. success
 * maps each picked item to a ChosenImage. buildResultJson copies every file through
 * JNI.nativeCopyFileToTmp and lists the paths it returns. A failure, a cancel or an empty list all
 * report an empty string instead.
 */
package com.cocos.game.utils;

import com.cocos.game.CocosGameHandle;
import com.cocos.game.JNI;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImageChooseHandler implements CocosGameHandle.GameChooseImageHandle {
    @Override
    public final void success(ArrayList<HashMap<String, String>> mediaList) {
        if (null != mediaList && !mediaList.isEmpty()) {
            ArrayList<ChosenImage> images = new ArrayList<>();
            for (int index = 0; index < mediaList.size(); ++index) {
                HashMap<String, String> map = mediaList.get(index);
                ChosenImage image = new ChosenImage();
                image.path = map.get("path");
                // If size is missing or not numeric, parseLong throws, and success exits without
                // calling completeChoose.
                image.size = Long.parseLong(map.get("size"));
                images.add(image);
            }
            completeChoose(images);
        } else {
            failure();
        }
    }

    @Override
    public final void failure() {
        completeChoose(null);
    }

    @Override
    public final void cancel() {
        completeChoose(null);
    }

    private static void completeChoose(ArrayList<ChosenImage> images) {
        // res stays empty on failure, on cancel or on a JSON error, so the callback always
        // receives a non-null string.
        String res = "";
        try {
            if (null != images) {
                res = buildResultJson(images);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JNI.onChooseImageComplete(res);
    }

    /**
     * The output has the shape {"tempFiles":[{"path":p,"size":"1024"}],"tempFilePaths":[p]}. size
     * is written as a string, and each p is the copied path rather than the picker's path.
     */
    private static String buildResultJson(ArrayList<ChosenImage> images) throws JSONException {
        JSONObject res = new JSONObject();
        JSONArray tempFiles = new JSONArray();
        JSONArray tempFilePaths = new JSONArray();
        for (int index = 0; index < images.size(); ++index) {
            ChosenImage image = images.get(index);
            JSONObject file = new JSONObject();
            String chooseFilePath = JNI.nativeCopyFileToTmp(image.path);
            file.put("path", chooseFilePath);
            file.put("size", Long.toString(image.size));
            tempFiles.put(file);
            tempFilePaths.put(chooseFilePath);
        }
        res.put("tempFiles", tempFiles);
        res.put("tempFilePaths", tempFilePaths);
        return res.toString();
    }

    public final class ChosenImage {
        String path;
        long size;
    }
}
