/*
 * Lets JavaScript open the device control screen through a native module, handing the user's id,
 * password and language to it as intent extras.
 */
package com.zennoria.divememory;

import android.content.Intent;

import com.zennoria.divememory.legacy.DeviceControlActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ActivityStarterModule extends ReactContextBaseJavaModule {
    ActivityStarterModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this name.
        return "ActivityStarter";
    }

    @ReactMethod
    void connectDevice(String userId, String password, String language) {
        ReactApplicationContext context = getReactApplicationContext();
        Intent intent = new Intent(context, DeviceControlActivity.class);
        // The React application context is not an activity, so Android needs this flag to start an
        // activity from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("userId", userId);
        intent.putExtra("password", password);
        intent.putExtra("language", language);
        context.startActivity(intent);
    }
}
