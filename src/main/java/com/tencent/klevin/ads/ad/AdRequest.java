/*
 * The base for every ad request: a position id and an ad count, which defaults to 1. The Builder
 * is typed on its own subclass B, so setters chain while returning the subclass's builder. A
 * subclass's build passes a new request to fill, which copies the shared fields into it.
 */
package com.tencent.klevin.ads.ad;

/**
 * What every ad request names: the position and how many ads it asks for.
 */
public abstract class AdRequest {
    long posId;
    int adCount = 1;

    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder<B>> {
        long posId;
        int adCount = 1;

        public B setPosId(long posId) {
            this.posId = posId;
            // This unchecked cast holds because each subclass builder declares itself as B, as in
            // Builder extends AdRequest.Builder<Builder>.
            return (B) this;
        }

        public B setAdCount(int adCount) {
            this.adCount = adCount;
            return (B) this;
        }

        <R extends AdRequest> R fill(R request) {
            request.posId = posId;
            request.adCount = adCount;
            return request;
        }
    }
}
