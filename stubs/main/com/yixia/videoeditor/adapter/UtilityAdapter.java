// Stand-in for the Yixia VCamera SDK's UtilityAdapter (native, not served by any registry): a plain
// stand-in whose filter-parser calls do nothing, so the recording screen can run.
package com.yixia.videoeditor.adapter;

public class UtilityAdapter {

    public static void initFilterParser() {
    }

    public static void freeFilterParser() {
    }
}
