package com.brinetec.ttslib;

import com.brinetec.tts.R;

public final class ViewResources {
  public static final int drawer = R.id.drawer;
  public static final int icon_view = R.id.icon_view;
  public static final int howto_link_view = R.id.howto_link_view;
  public static final int faq_link_view = R.id.faq_link_view;
  public static final int app_name_view = R.id.app_name_view;
  public static final int voice_info_view = R.id.voice_info_view;
  public static final int flag_view = R.id.flag_view;
  public static final int text_field = R.id.text_field;
  public static final int start_button = R.id.start_button;
  public static final int rate_bar = R.id.rate_bar;
  public static final int speedValue = R.id.speedValue;
  public static final int pitch_bar = R.id.pitch_bar;
  public static final int pitchValue = R.id.pitchValue;
}
