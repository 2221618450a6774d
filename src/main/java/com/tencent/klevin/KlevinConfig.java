/*
 * An immutable holder for the app id, made through the nested Builder; a Builder never given appId
 * builds a config whose id is null.
 */
package com.tencent.klevin;

/**
 * What the app gives KlevinManager.init.
 */
public class KlevinConfig {
    private final String appId;

    private KlevinConfig(Builder builder) {
        this.appId = builder.appId;
    }

    public String getAppId() {
        return appId;
    }

    public static class Builder {
        private String appId;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public KlevinConfig build() {
            return new KlevinConfig(this);
        }
    }
}
