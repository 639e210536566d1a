/*
 * Sends the old PIN through ChangePinRequest's flow under the "ValidatePIN" action name.
 */
package com.solmetra.psomobile.server;

public class ValidatePinRequest extends ChangePinRequest {
    public ValidatePinRequest(String oldPin, SaveCallback callback) {
        super(oldPin, callback);
    }

    @Override
    protected String getActionName() {
        return "ValidatePIN";
    }
}
