package com.elmevex.host;

import android.opengl.GLSurfaceView;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for the phone's GPU and window surface (see README: stubs/). Once the view is attached
 * to a window, the renderer set on it runs on a thread of its own: onSurfaceCreated, onSurfaceChanged
 * with the view's size (a phone screen's while it has none), then onDrawFrame continuously, with
 * queueEvent's runnables run on that thread. The thread ends when the view is detached.
 */
@Implements(GLSurfaceView.class)
public class ShadowGpuGLSurfaceView extends ShadowGLSurfaceView {
  private static final int PHONE_WIDTH = 1080;
  private static final int PHONE_HEIGHT = 1920;
  private static final long FRAME_MS = 33;
  private static final Set<Thread> glThreads = ConcurrentHashMap.newKeySet();

  @RealObject private GLSurfaceView view;
  private GLSurfaceView.Renderer renderer;
  private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
  private volatile Thread glThread;

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer) {
    this.renderer = renderer;
  }

  @Implementation
  protected void queueEvent(Runnable r) {
    events.add(r);
  }

  @Implementation
  protected void requestRender() {
    // The renderer draws continuously.
  }

  @Filter(order = Filter.Order.AFTER)
  protected void onAttachedToWindow() {
    if (renderer != null && glThread == null) {
      glThread = new Thread(this::render, "GLThread");
      glThreads.add(glThread);
      glThread.start();
    }
  }

  @Filter
  protected void onDetachedFromWindow() {
    Thread thread = glThread;
    glThread = null;
    stop(thread);
  }

  private void render() {
    renderer.onSurfaceCreated(null, null);
    int width = view.getWidth() > 0 ? view.getWidth() : PHONE_WIDTH;
    int height = view.getHeight() > 0 ? view.getHeight() : PHONE_HEIGHT;
    renderer.onSurfaceChanged(null, width, height);
    try {
      while (glThread == Thread.currentThread()) {
        for (Runnable event; (event = events.poll()) != null; ) {
          event.run();
        }
        renderer.onDrawFrame(null);
        Thread.sleep(FRAME_MS);
      }
    } catch (InterruptedException e) {
      // Stopped.
    }
  }

  private static void stop(Thread thread) {
    if (thread != null && thread != Thread.currentThread()) {
      thread.interrupt();
      try {
        thread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      glThreads.remove(thread);
    }
  }

  @Resetter
  public static void reset() {
    ShadowGLSurfaceView.reset();
    glThreads.forEach(ShadowGpuGLSurfaceView::stop);
  }
}
