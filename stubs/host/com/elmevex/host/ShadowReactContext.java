package com.elmevex.host;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's running JS bridge (see README: stubs/): getJSModule hands back a
 * recorder of ReactJsSide.
 */
@Implements(value = ReactContext.class, isInAndroidSdk = false)
public class ShadowReactContext {
  @Implementation
  protected <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return ReactJsSide.module(jsInterface);
  }
}
