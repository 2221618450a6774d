/*
 * Kinds of download, told apart by what the file will be used for.
 */
package com.tencent.klevin.download;

/**
 * What a download is for: an ad's creative (IMAGE, VIDEO, NORMAL for any other file) or an APK.
 */
public enum MaterialType {
    IMAGE, VIDEO, NORMAL, APK
}
