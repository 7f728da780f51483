package com.brinetec.ttslib;

import com.brinetec.tts.R;

public final class StringResources {
  public static final int language_param = R.string.language_param;
  public static final int howto_link_text = R.string.howto_link_text;
  public static final int faq_link_text = R.string.faq_link_text;
  public static final int loading_message = R.string.loading_message;
  public static final int foreign_engine_message = R.string.foreign_engine_message;
  public static final int install_voice_message = R.string.install_voice_message;
  public static final int update_voice_message = R.string.update_voice_message;
  public static final int old_engine_message = R.string.old_engine_message;
  public static final int engine_disabled_message = R.string.engine_disabled_message;
  public static final int exit_confirm_message = R.string.exit_confirm_message;
  public static final int positive_button = R.string.positive_button;
  public static final int cancel_button = R.string.cancel_button;
  public static final int open_settings_button = R.string.open_settings_button;
  public static final int stop_button = R.string.stop_button;
  public static final int startButtonText = R.string.startButtonText;
  public static final int engineNoticeOne = R.string.engineNoticeOne;
  public static final int engineNoticeTwo = R.string.engineNoticeTwo;
}
