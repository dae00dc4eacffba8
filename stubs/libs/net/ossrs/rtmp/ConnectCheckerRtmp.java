package net.ossrs.rtmp;

/**
 * Stand-in for the RTMP streaming library's connection callbacks (see README: stubs/). The
 * library itself is not served by any registry here.
 */
public interface ConnectCheckerRtmp {
  void onConnectionSuccessRtmp();

  void onConnectionFailedRtmp(String reason);

  void onDisconnectRtmp();

  void onAuthErrorRtmp();

  void onAuthSuccessRtmp();
}
