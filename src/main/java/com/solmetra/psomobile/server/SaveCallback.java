package com.solmetra.psomobile.server;

public interface SaveCallback {
    void onSuccess2();

    void onFailure2(String errorMessage);
}
