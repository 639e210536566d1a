package com.solmetra.psomobile.server;

public interface SaveCallback extends ErrorCallback {
    void onSuccess();

    void onFailure(String errorMessage);
}
