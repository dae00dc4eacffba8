package com.elmevex.host;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for React Native's JS side (see README: stubs/): the JS modules, callbacks and promises
 * that the native side calls record each call here, for the example to print and the tests to read.
 */
public final class ReactJsSide {
  /** One call that reached JS: an event's or callback's name and its arguments. */
  public static final class Call {
    public final String name;
    public final List<Object> args;

    Call(String name, List<Object> args) {
      this.name = name;
      this.args = args;
    }

    @Override
    public String toString() {
      return name + " " + args;
    }
  }

  private static final List<Call> calls = new CopyOnWriteArrayList<>();

  /** Gets each call as it reaches JS. */
  public static volatile Consumer<Call> printer;

  private ReactJsSide() {}

  public static List<Call> calls() {
    return calls;
  }

  /** The calls by that name. */
  public static List<Call> calls(String name) {
    return calls.stream().filter(call -> call.name.equals(name)).toList();
  }

  public static void clear() {
    calls.clear();
  }

  private static void record(String name, Object... args) {
    Call call = new Call(name, Arrays.asList(args));
    calls.add(call);
    Consumer<Call> out = printer;
    if (out != null) {
      out.accept(call);
    }
  }

  /** A JS callback recorded under name. */
  public static Callback callback(String name) {
    return args -> record(name, args);
  }

  /** A JS promise whose resolve and reject are recorded as name.resolve and name.reject. */
  public static Promise promise(String name) {
    return (Promise)
        Proxy.newProxyInstance(
            Promise.class.getClassLoader(),
            new Class<?>[] {Promise.class},
            (proxy, method, args) -> {
              record(name + "." + method.getName(), args);
              return null;
            });
  }

  /**
   * A JS module: RCTDeviceEventEmitter.emit(name, data) and RCTEventEmitter.receiveEvent(tag,
   * name, event) are recorded under the event's name, with the data or the event.
   */
  static <T> T module(Class<T> type) {
    return type.cast(
        Proxy.newProxyInstance(
            type.getClassLoader(),
            new Class<?>[] {type},
            (proxy, method, args) -> {
              switch (method.getName()) {
                case "emit" -> record((String) args[0], args[1]);
                case "receiveEvent" -> record((String) args[1], args[2]);
                default -> record(type.getSimpleName() + "." + method.getName(), args);
              }
              return null;
            }));
  }
}
