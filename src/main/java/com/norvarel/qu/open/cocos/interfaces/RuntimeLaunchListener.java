package com.norvarel.qu.open.cocos.interfaces;

import com.norvarel.qu.open.cocos.request.model.CocosGameInfo;
import com.norvarel.qu.open.cocos.request.model.GToken;

/**
 * The stages of a game launch, in order: game info, game sdk script, then check, download and
 * install of the core and of the game package, and last the launch success. Every call arrives on
 * the main thread; a failure ends the launch.
 */
public interface RuntimeLaunchListener {
    void onLaunchStart();

    void onLaunchSuccess();

    void onGetGameInfoSuccess(GToken gToken, CocosGameInfo cocosGameInfo);

    void onGetGameInfoFailed(Throwable throwable);

    void onGetGameInfoCancel();

    void onDownloadJsSuccess(String jsPath);

    void onDownloadJsFail();

    void onCheckStart(ResourceType type);

    void onCheckSuccess(ResourceType type);

    void onCheckFailure(ResourceType type, Throwable throwable);

    void onInstallStart(ResourceType type);

    void onInstallSuccess(ResourceType type);

    void onInstallFailure(ResourceType type, Throwable throwable);

    void onDownloadStart(ResourceType type);

    void onDownloadProgress(ResourceType type, long current, long total);

    void onDownloadRetry(ResourceType type, int retryTimes);

    void onDownloadSuccess(ResourceType type, String filePath);

    void onDownloadFailure(ResourceType type, Throwable throwable);
}
