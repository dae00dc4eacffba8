package com.pedro.rtplibrary.rtmp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;
import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Random;
import net.ossrs.rtmp.ConnectCheckerRtmp;

/**
 * Stand-in for the RTMP streaming library's stream (see README: stubs/). It opens the TCP
 * connection to the rtmp:// URL, does the RTMP handshake and writes the audio frames it is given on
 * that connection. The library's video encoder and renderer are not rebuilt: the surface it hands
 * out takes the camera's frames and sends none of them.
 */
public class RtmpDisplay {
  private static final int DEFAULT_PORT = 1935;
  private static final int CONNECT_TIMEOUT_MS = 5000;
  private static final int RTMP_VERSION = 3;
  private static final int HANDSHAKE_SIZE = 1536;

  private final ConnectCheckerRtmp connectChecker;
  private final GlInterface glInterface = new GlInterface();
  private Surface surface;
  private volatile Socket socket;
  private volatile long presentTimeUs;

  public RtmpDisplay(Context context, boolean useOpengl, ConnectCheckerRtmp connectChecker) {
    this.connectChecker = connectChecker;
  }

  /** Keeps the stream's size; rotation is the display's, which the encoder is not rebuilt for. */
  public void prepare(int width, int height, int rotation) {
    glInterface.encoderWidth = width;
    glInterface.encoderHeight = height;
  }

  /** The surface that the capture session adds as a target for the stream's video. */
  public Surface getSurface() {
    if (surface == null) {
      surface = new Surface(new SurfaceTexture(0));
    }
    return surface;
  }

  /**
   * Connects to url, rtmp://host[:port]/app..., off the caller's thread; ends in
   * onConnectionSuccessRtmp or onConnectionFailedRtmp.
   */
  public void startStream(String url) {
    presentTimeUs = System.nanoTime() / 1000;
    new Thread(() -> connect(url), "RtmpConnection").start();
  }

  private void connect(String url) {
    Socket connection = new Socket();
    try {
      URI uri = URI.create(url);
      if (!"rtmp".equals(uri.getScheme()) || uri.getHost() == null) {
        throw new IOException("Invalid RTMP URL: " + url);
      }
      int port = uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();
      connection.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
      handshake(connection);
    } catch (IOException | IllegalArgumentException e) {
      close(connection);
      connectChecker.onConnectionFailedRtmp(e.toString());
      return;
    }
    socket = connection;
    connectChecker.onConnectionSuccessRtmp();
  }

  /** C0 and C1 out, S0, S1 and S2 in, then C2, which echoes S1. */
  private static void handshake(Socket connection) throws IOException {
    OutputStream out = connection.getOutputStream();
    DataInputStream in = new DataInputStream(connection.getInputStream());
    byte[] c1 = new byte[HANDSHAKE_SIZE];
    new Random().nextBytes(c1);
    // C1 starts with a 4-byte time and 4 zero bytes.
    for (int i = 0; i < 8; i++) {
      c1[i] = 0;
    }
    out.write(RTMP_VERSION);
    out.write(c1);
    out.flush();
    int version = in.read();
    if (version != RTMP_VERSION) {
      throw new IOException("Handshake failed: server version " + version);
    }
    byte[] s1 = new byte[HANDSHAKE_SIZE];
    in.readFully(s1);
    in.readFully(new byte[HANDSHAKE_SIZE]);
    out.write(s1);
    out.flush();
  }

  /** Writes the frame's bytes, from its position to its limit, on the open connection. */
  public void getAacData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
    Socket connection = socket;
    if (connection == null) {
      return;
    }
    ByteBuffer frame = aacBuffer.duplicate();
    byte[] bytes = new byte[frame.remaining()];
    frame.get(bytes);
    try {
      connection.getOutputStream().write(bytes);
    } catch (IOException e) {
      stopStream(false);
    }
  }

  public void stopStream(boolean withCompleteStop) {
    Socket connection = socket;
    socket = null;
    if (connection != null) {
      close(connection);
      connectChecker.onDisconnectRtmp();
    }
    if (withCompleteStop && surface != null) {
      surface.release();
      surface = null;
    }
  }

  private static void close(Socket connection) {
    try {
      connection.close();
    } catch (IOException ignored) {
      // Nothing is left to close.
    }
  }

  public boolean isStreaming() {
    return socket != null;
  }

  /** When the stream started, in MediaCodec's clock. */
  public long getPresentTimeUs() {
    return presentTimeUs;
  }

  public GlInterface getGlInterface() {
    return glInterface;
  }

  /** The stream's renderer: it keeps the filter and the size that prepare gave. */
  public static class GlInterface {
    private ImageObjectFilterRender filter;
    private int encoderWidth;
    private int encoderHeight;

    public void setFilter(ImageObjectFilterRender filter) {
      this.filter = filter;
    }

    public int getEncoderWidth() {
      return encoderWidth;
    }

    public int getEncoderHeight() {
      return encoderHeight;
    }
  }
}
