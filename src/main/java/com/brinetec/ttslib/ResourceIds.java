package com.brinetec.ttslib;

public final class ResourceIds {
  // generated layout resource id
  public static final int layout = 2130903040;
}
