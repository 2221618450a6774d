/*
 * Flags for an image request's cache policy, which the loader accepts without acting on them.
 */
package com.tencent.klevin.base.image;

/**
 * 图片缓存策略：NO_CACHE 不用内存缓存，NO_STORE 不写磁盘缓存。
 */
public enum CacheControl {
    NO_CACHE,
    NO_STORE
}
