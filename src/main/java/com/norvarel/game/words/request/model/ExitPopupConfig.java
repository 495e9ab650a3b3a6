package com.norvarel.game.words.request.model;

/**
 * The exit popup's settings from the server, shown by ExitDialog.
 */
public class ExitPopupConfig {
}
