/*
 * Exposes the main layout resource id as a public constant for use outside the package.
 */
package com.brinetec.ttslib;

import com.brinetec.tts.R;

public final class ResourceIds {
  public static final int layout = R.layout.main;
}
