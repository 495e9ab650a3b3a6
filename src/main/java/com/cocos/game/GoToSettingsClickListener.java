package com.cocos.game;

import android.content.DialogInterface;

/**
 * The "go to settings" button. It stores the pending permissions, then opens the system settings
 * for the first denied permission.
 */
final class GoToSettingsClickListener implements DialogInterface.OnClickListener {
    final GamePermissionHandler owner;
    final String[] permissions;
    final String[] deniedPermissions;

    GoToSettingsClickListener(GamePermissionHandler permissionHandler, String[] permissions, String[] deniedPermissions) {
        owner = permissionHandler;
        this.permissions = permissions;
        this.deniedPermissions = deniedPermissions;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.pendingPermissions = permissions;
        // Expects Android names. An unknown name gives null, which fails in toPermissionKey's
        // switch.
        CocosGameHandle.Permission gamePermission = GamePermissionHandler.permissionFromAndroidName(deniedPermissions[0]);
        owner.handleSystemPermission(gamePermission, true);
        dialog.dismiss();
    }
}
