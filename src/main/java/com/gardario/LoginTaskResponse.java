package com.gardario;

/**
 * How InfaValidateLoginTask reports the login service's answer. Either method may be called from a
 * background thread.
 */
public interface LoginTaskResponse {
    void onLoginSuccess(InfaMUDBHelper.UserModel userModel);

    void onLoginFailed(String message);
}
