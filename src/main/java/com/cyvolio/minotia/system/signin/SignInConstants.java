package com.cyvolio.minotia.system.signin;

/**
 * 签到相关常量
 */
public class SignInConstants {
    // 签到消息ID
    public static short MSG_ID = (short) 0xE1;
}
