/*
 * Provides a Flipper setup hook whose body ignores its arguments and does nothing.
 */
package com.zennoria.divememory;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
