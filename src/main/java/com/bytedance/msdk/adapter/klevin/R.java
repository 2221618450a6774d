package com.bytedance.msdk.adapter.klevin;

public final class R {
  private R() {  }
}
