/*
 * Gives React Native the app's two native modules, each built on the React context being created;
 * MainApplication's host asks for them through getPackages.
 */
package com.midelor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.midelor.filedownload.FileDownloadModule;
import com.midelor.mxrecord.MXRecordModule;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the app's own native modules with React Native.
 */
public class MidelorPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new FileDownloadModule(reactContext), new MXRecordModule(reactContext));
    }
}
