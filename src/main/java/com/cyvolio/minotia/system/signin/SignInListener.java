/*
 * Callback for a sign-in reply, which SignInManager calls on the main thread.
 */
package com.cyvolio.minotia.system.signin;

/**
 * 签到监听器
 */
public interface SignInListener {
    void onSignInResult(int result, long signInTime);
}
