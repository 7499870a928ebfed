/*
 * Shared constants for configuration broadcasts: action names, intent extra keys, preference keys
 * and the fallback values used when an extra is missing.
 */
package com.cyvolio.receiver;

public class ConfigKeys {

	public static boolean enabledFlag = false;
	public static String keepaliveTimeAction = "com.minotia.keepalive.time";
	/**
	 * Also serves as the SharedPreferences key under which the receiver saves the keepalive
	 * interval.
	 */
	public static String intervalsExtra = "intervals";
	/**
	 * Used by the receiver when a keepalive broadcast carries no intervals extra.
	 */
	public static int defaultKeepaliveInterval = 2;
	// 显示虚拟ptt键开关
	public static String lockScreenVirtualPttEnable = "lockscreeen_virtual_ptt_enable";

	public static String lightUpScreenEnable = "lightupscreen_enable"; // 是否需要亮屏

	// 修改log level
	public static String logLevelAction = "com.minotia.log.level";
	public static String logLevelExtra = "level";
	public static int defaultLogLevel = 4;

	// 模拟sms push
	public static String simulationSmsAction = "com.minotia.simulation.sms";

	public static String debugParamAction = "com.minotia.debug.param";

	// 模拟告警文本
	public static String simulationAlarmTextAction = "com.minotia.simulation.alarmtext";
	public static String alarmTextExtra = "text";
	// 设置音频录音源类型
	public static String audioRecordSourceAction = "com.minotia.audiorecord.source";
	public static String audioRecordSourceExtra = "audio_record_source";
	public static int defaultAudioRecordSource = 7;// MediaRecorder.AudioSource.VOICE_COMMUNICATION 

}
