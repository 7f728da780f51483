package com.brinetec.ttslib;

import com.brinetec.tts.R;

public final class DrawableResources {
  public static final int flag_en_us = R.drawable.flag_en_us;
  public static final int flag_en_gb = R.drawable.flag_en_gb;
  public static final int flag_pl = R.drawable.flag_pl;
  public static final int flag_de = R.drawable.flag_de;
  public static final int flag_es = R.drawable.flag_es;
  public static final int flag_es_us = R.drawable.flag_es_us;
  public static final int flag_fr = R.drawable.flag_fr;
  public static final int flag_ro = R.drawable.flag_ro;
  public static final int flag_cy = R.drawable.flag_cy;
  public static final int flag_en_wls = R.drawable.flag_en_wls;
  public static final int flag_en_au = R.drawable.flag_en_au;
  public static final int flag_it = R.drawable.flag_it;
  public static final int flag_is = R.drawable.flag_is;
  public static final int drawerClosed = R.drawable.drawer_closed;
  public static final int drawer_handle_open = R.drawable.drawer_handle_open;
}
