package com.elmevex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

/**
 * Stand-in for the React Native host (see README: stubs/), under Robolectric: a resumed Activity
 * with the phone's hardware, a ReactApplicationContext, the native modules and view managers that a
 * package creates, and the bridge's part in creating views, setting their props and dispatching
 * their commands. Android's main thread is the caller's: pump() runs its looper.
 */
public final class ReactHost {
  private static final long TIMEOUT_MS = 20_000;

  public final Activity activity;
  public final ReactApplicationContext reactContext;
  private final ThemedReactContext themedContext;
  private final List<NativeModule> nativeModules;
  private final List<ViewManager<?, ?>> viewManagers;
  private int nextTag = 1;

  @SuppressWarnings("unchecked")
  public ReactHost(ReactPackage reactPackage) {
    ReactJsSide.clear();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    PhoneHardware.install(activity);
    reactContext = new ReactApplicationContext(activity.getApplicationContext());
    reactContext.onHostResume(activity);
    themedContext = new ThemedReactContext(reactContext, activity);
    nativeModules = reactPackage.createNativeModules(reactContext);
    viewManagers = (List<ViewManager<?, ?>>) (List<?>) reactPackage.createViewManagers(reactContext);
  }

  /** The native module that JS finds by name. */
  public <T extends NativeModule> T module(String name) {
    return (T) nativeModules.stream().filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
  }

  public List<String> viewManagerNames() {
    return viewManagers.stream().map(ViewManager::getName).toList();
  }

  @SuppressWarnings("unchecked")
  private <V extends View> ViewManager<V, ?> viewManager(String name) {
    return (ViewManager<V, ?>) viewManagers.stream().filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
  }

  /** Creates a view of that manager and mounts it as the activity's content. */
  public <V extends View> V mountView(String managerName) {
    V view = this.<V>viewManager(managerName).createView(nextTag++, themedContext, null, null, null);
    activity.setContentView(view);
    pump();
    return view;
  }

  /** Sets one prop through the manager's @ReactProp setter. */
  public <V extends View> void setProp(String managerName, V view, String prop, Object value) {
    this.<V>viewManager(managerName).updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(prop, value)));
  }

  /** Dispatches a command by the id that the manager's commands map gives its name. */
  public <V extends View> void dispatchCommand(String managerName, V view, String command) {
    ViewManager<V, ?> manager = viewManager(managerName);
    manager.receiveCommand(view, manager.getCommandsMap().get(command), null);
  }

  /** Runs what is due on the main looper. */
  public static void pump() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until condition holds; fails after TIMEOUT_MS. */
  public static void pumpUntil(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    while (true) {
      pump();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("Timed out waiting on the main looper");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Pumps until a call by that name reaches JS, and returns the newest one. */
  public static ReactJsSide.Call awaitCall(String name) {
    pumpUntil(() -> !ReactJsSide.calls(name).isEmpty());
    List<ReactJsSide.Call> calls = ReactJsSide.calls(name);
    return calls.get(calls.size() - 1);
  }
}
