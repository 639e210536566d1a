package com.solmetra.psomobile.server;

public interface StatusCallback extends ErrorCallback {
    void onComplete();

    void onWarning(String info);
}
