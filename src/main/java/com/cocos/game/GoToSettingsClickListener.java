package com.cocos.game;

import android.content.DialogInterface;

/**
 * The "go to settings" button. It stores the denied permissions as pending, then opens the system
 * settings for the first requested permission.
 */
final class GoToSettingsClickListener implements DialogInterface.OnClickListener {
    final GamePermissionHandler owner;
    final String[] deniedPermissions;
    final String[] requestedPermissions;

    GoToSettingsClickListener(GamePermissionHandler permissionHandler, String[] deniedPermissions, String[] requestedPermissions) {
        owner = permissionHandler;
        this.deniedPermissions = deniedPermissions;
        this.requestedPermissions = requestedPermissions;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.pendingPermissions = deniedPermissions;
        // Expects Android names. An unknown name gives null, which fails in toPermissionKey's
        // switch.
        CocosGameHandle.Permission gamePermission = GamePermissionHandler.permissionFromAndroidName(requestedPermissions[0]);
        owner.handleSystemPermission(gamePermission, true);
        dialog.dismiss();
    }
}
