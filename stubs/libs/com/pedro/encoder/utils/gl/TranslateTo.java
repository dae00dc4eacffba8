package com.pedro.encoder.utils.gl;

/** Stand-in for the RTMP streaming library's filter positions (see README: stubs/). */
public enum TranslateTo {
  TOP_LEFT
}
