/*
 * Serves red-dot queries and clear requests from the web bridge, looking each tag up in
 * GameConfigManager's game config. Arguments arrive as a JSONObject, which is serialized to a
 * string and parsed by Gson into DotsBridgeParam. A wrong argument type or a parse error is caught
 * and answered with an empty completion. Tags with no matching node are skipped silently.
 */
package com.norvarel.game.words.apis;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.norvarel.bridge.base.apimodel.AbstractApiHandler;
import com.norvarel.bridge.base.apimodel.CompletionHandler;
import com.norvarel.bridge.base.apimodel.JavascriptApi;
import com.norvarel.game.words.cache.GameConfigManager;
import com.norvarel.game.words.model.DotBridgeNode;
import com.norvarel.game.words.model.DotBridgeResponse;
import com.norvarel.game.words.model.DotsBridgeParam;
import com.norvarel.game.words.request.model.DotNode;

import java.util.ArrayList;

import org.json.JSONObject;

public class DotApi extends AbstractApiHandler {

    /**
     * Answers with the nodes for the requested tags, either nested or flattened depending on
     * param.type.
     */
    @JavascriptApi
    public void getRedDots(Object data, CompletionHandler h) {
        // Null data gets an empty completion.
        if (data != null) {
            try {
                JSONObject json = (JSONObject) data;
                DotsBridgeParam param = new Gson().fromJson(json.toString(), DotsBridgeParam.class);
                Log.e("DotApi", "--getRedDots-param--:" + param);
                if (param != null && param.tags != null && param.tags.length > 0) {
                    ArrayList<DotBridgeNode> response;
                    //是否为树级数据 树结构只返回一级的数据
                    if (TextUtils.equals(param.type, "tree")) {
                        response = new ArrayList<>();
                        for (String tag : param.tags) {
                            DotNode gameCfgModel = GameConfigManager.getInstance().findGame(tag);
                            if (gameCfgModel != null) {
                                DotBridgeNode bdModel = new DotBridgeNode(gameCfgModel);
                                //是否展开子节点
                                if (param.effectChildren && gameCfgModel.children != null && gameCfgModel.children.size() > 0) {
                                    ArrayList<DotBridgeNode> list = new ArrayList<>();
                                    for (DotNode model : gameCfgModel.children) {
                                        list.add(new DotBridgeNode(model));
                                    }
                                    bdModel.children = list;
                                }
                                response.add(bdModel);
                            }
                        }
                        Log.e("DotApi", "--getRedDots-response--:" + response);
                        h.complete(getResp(new DotBridgeResponse(response)));
                    } else {
                        // Any other type, including null, gives a flat list in which each found
                        // node is followed directly by its children. For example, tags [a, b],
                        // where a has children a1 and a2, yield a, a1, a2, b.
                        response = new ArrayList<>();
                        for (String tag : param.tags) {
                            DotNode gameCfgModel = GameConfigManager.getInstance().findGame(tag);
                            if (gameCfgModel != null) {
                                response.add(new DotBridgeNode(gameCfgModel));
                                //是否展开子节点
                                if (param.effectChildren && gameCfgModel.children != null && gameCfgModel.children.size() > 0) {
                                    for (DotNode model : gameCfgModel.children) {
                                        response.add(new DotBridgeNode(model));
                                    }
                                }
                            }
                        }
                        Log.e("DotApi", "--getRedDots-response--:" + response);
                        h.complete(getResp(new DotBridgeResponse(response)));
                    }
                    return;
                }
                // A parsed param with null or empty tags completes without a payload.
                h.complete();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception or with null data, since every other path has already
        // returned.
        h.complete();
    }

    /**
     * Reports the dot ids of the found tags through GameConfigManager.submitReport, passing
     * param.extra along.
     */
    @JavascriptApi
    public void cleanRedDots(Object data, CompletionHandler h) {
        if (data != null) {
            try {
                JSONObject json = (JSONObject) data;
                DotsBridgeParam param = new Gson().fromJson(json.toString(), DotsBridgeParam.class);
                if (param != null && param.tags != null && param.tags.length > 0) {
                    // With effectChildren, each id is submitted in its own report with the flag
                    // true.
                    if (param.effectChildren) {
                        for (String tag : param.tags) {
                            DotNode gameCfgModel = GameConfigManager.getInstance().findGame(tag);
                            if (gameCfgModel != null) {
                                GameConfigManager.getInstance().submitReport(gameCfgModel.id, true, param.extra);
                            }
                        }
                    } else {
                        // Otherwise the ids are joined into one comma-separated string and sent in
                        // a single report with the flag false.
                        StringBuilder sb = new StringBuilder();
                        for (String tag : param.tags) {
                            DotNode gameCfgModel = GameConfigManager.getInstance().findGame(tag);
                            if (gameCfgModel != null) {
                                sb.append(gameCfgModel.id).append(",");
                            }
                        }
                        String dotIds = sb.toString();
                        if (!TextUtils.isEmpty(dotIds)) {
                            // Drops the trailing comma, so ids 7 and 9 build "7,9," and send
                            // "7,9". An empty string means no tag matched, so no report is made.
                            dotIds = dotIds.substring(0, dotIds.length() - 1);
                            GameConfigManager.getInstance().submitReport(dotIds, false, param.extra);
                        }
                    }
                    // Completes with no payload whether or not a report was sent.
                    h.complete();
                    return;
                }
                h.complete();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        h.complete();
    }

    /**
     * Ignores its data, calls GameConfigManager.fetchGames, and then completes with no payload.
     */
    @JavascriptApi
    public void notifyDotUpdate(Object data, CompletionHandler h) {
        GameConfigManager.getInstance().fetchGames();
        h.complete();
    }
}
