package com.elmevex.host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for an RTMP server (see README: stubs/): on this machine's loopback, it answers the
 * handshake of one connection at a time and counts the handshakes and the bytes that follow them.
 */
public final class LoopbackRtmpServer implements AutoCloseable {
  private static final int HANDSHAKE_SIZE = 1536;

  private final ServerSocket serverSocket;
  private final AtomicInteger handshakes = new AtomicInteger();
  private final AtomicLong bytesReceived = new AtomicLong();
  private volatile boolean clientConnected;

  public LoopbackRtmpServer() throws IOException {
    serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(this::serve, "LoopbackRtmpServer");
    thread.setDaemon(true);
    thread.start();
  }

  public String url() {
    return "rtmp://127.0.0.1:" + serverSocket.getLocalPort() + "/live/highlights";
  }

  public int handshakes() {
    return handshakes.get();
  }

  public long bytesReceived() {
    return bytesReceived.get();
  }

  /** Whether a client that did the handshake is still connected. */
  public boolean isClientConnected() {
    return clientConnected;
  }

  private void serve() {
    while (!serverSocket.isClosed()) {
      try (Socket client = serverSocket.accept()) {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        int version = in.read();
        byte[] c1 = new byte[HANDSHAKE_SIZE];
        in.readFully(c1);
        out.write(version);
        out.write(new byte[HANDSHAKE_SIZE]);
        out.write(c1);
        out.flush();
        in.readFully(new byte[HANDSHAKE_SIZE]);
        handshakes.incrementAndGet();
        clientConnected = true;
        drain(in);
      } catch (IOException e) {
        // The client left or the server closed.
      }
      clientConnected = false;
    }
  }

  private void drain(InputStream in) throws IOException {
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      bytesReceived.addAndGet(n);
    }
  }

  @Override
  public void close() throws IOException {
    serverSocket.close();
  }
}
