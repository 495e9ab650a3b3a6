package com.cocos.game;

public final class R {

    public static final class drawable {

        public static final int runtime_console_btn_bg = 0x7f08010b;
    }
}
