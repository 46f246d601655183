/*
 * Build-wide constants: display version name, numeric version code and the hidden-test-entry
 * switch.
 */
package com.meltavik.sim;

public final class App {
    private App() {}
    /** 当前版本名（显示用，如 1.999d） */
    public static final String VERSION = "1.999d";
    /** 当前版本内部号（数字越大越新） */
    public static final int VERSION_CODE = 48;
    /** 是否启用「我的」页隐藏入口（测试专用）。 */
    public static final boolean HIDDEN_TEST = false;
}
