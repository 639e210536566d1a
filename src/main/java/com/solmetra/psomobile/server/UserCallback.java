/*
 * Callback that delivers a UserInfo holder, whose public fields UserRequest fills from the GetUser
 * response, or else an error.
 */
package com.solmetra.psomobile.server;

import java.util.List;

public interface UserCallback extends ErrorCallback {

    class UserInfo {
        public String firstName;
        public int userId;
        public int serverId;
        public List<String> roles;
        public boolean eSignSetup;
    }

    void onUserLoaded(UserInfo user);
}
