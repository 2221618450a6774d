/*
 * Callbacks through which initialisation reports success, an error code with text, or identifier
 * status.
 */
package com.tencent.klevin.listener;

/**
 * The answer to KlevinManager.init, given on the main thread.
 */
public interface InitializationListener {
    void onSuccess();

    void onError(int errorCode, String errorDesc);

    void onIdentifier(boolean mandatory, String errDesc);
}
