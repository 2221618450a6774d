package com.bytedance.msdk.adapter.unity;

public final class R {
  private R() {}
}
