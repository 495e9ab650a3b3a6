/*
 * Handles the cancel button of a dialog: it maps the first requested Android permission to a game
 * permission, reports the settings step to the owning handler as refused, and dismisses the
 * dialog.
 */
package com.cocos.game;

import android.content.DialogInterface;

final class CancelSettingsClickListener implements DialogInterface.OnClickListener {
    final GamePermissionHandler owner;
    final String[] permissions;

    CancelSettingsClickListener(GamePermissionHandler permissionHandler, String[] permissions) {
        owner = permissionHandler;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CocosGameHandle.Permission gamePermission = GamePermissionHandler.permissionFromAndroidName(permissions[0]);
        owner.handleSystemPermission(gamePermission, false);
        dialog.dismiss();
    }
}
