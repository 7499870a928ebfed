package com.cyvolio.config.model;

/**
 * Global flags kept as strings, mostly "1" or "0". The initialisers apply until readFunctionConfig
 * runs with a loaded file. It passes the same defaults, so a missing key keeps these values.
 */
public class FunctionConfig {

    public static String supportMM = "1";//"up to install/stop  mm app in run time"
    public static String supportDuplex = "1";//"up to call duplex",
    public static String useLauncher = "0";//"up to three keys gps,sos,mm work",
    public static String requireToneVolumeLower = "0";// can see in RequsetTone Volume when do requsetTone(like PTT dragent_idle,s-d,incall,and so on)
    public static String supportWriteAccount = "0";//need permission WRITE ACCOUNT when add a new account
    public static String voiceCallUseStreamMusic = "0";// stream type when play requset tone (ptt first press ,s-d...)
    public static String recordingSource = "7"; //can see VOICE-COMMUNICATION in media/MediaRecorder.java
    public static String audioModeNotUseCommunication = "0"; // setmode will not set communication mode
    public static String supportOTA = "1"; // up to install/uninstall APk
    public static String supportMDS = "1"; //up to use MDS
    public static String playToneDelay = "0";//delay before playing tone
    public static String showVirtualPTTKey = "1";//"is show virtual ptt key"


}
