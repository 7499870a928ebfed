/*
 * Turns numeric event ids into name strings. A static initializer fills one SparseArray once, when
 * the class is first initialised, and getEventName only reads it. When an id has no entry,
 * getEventName returns a fallback string that includes the id. Ids are grouped in numeric bands of
 * requests and responses. Callers need no setup, since the JVM finishes the initializer before any
 * static method can run.
 */
package com.cyvolio.minotia.system.data;

import android.util.SparseArray;

public class EventNames {
	/**
	 * Keyed by int id with the keys kept sorted, so lookup is a binary search and the order of the
	 * put calls below has no effect on results. A second put with an existing id silently replaces
	 * the earlier name, so a new id must be checked against the whole block.
	 */
	private static SparseArray<String> eventNames = new SparseArray<String>();

	static {
    	//Call event
    	eventNames.put(1002,"LTE_REQ_CALL_STOP_MACHINE");
    	// Request ids in the 1000s are 1002 to 1017, 1020, 1021, 1023 to 1029 and 1031; numbers
    	// such as 1018, 1019, 1022 and 1030 have no entry and resolve to the fallback text.
    	eventNames.put(1003,"LTE_REQ_CALL_GRANT");
    	eventNames.put(1004,"LTE_REQ_CALL_GRANT_REL");
    	eventNames.put(1005,"LTE_REQ_CALL_ORIG");
    	eventNames.put(1006,"LTE_REQ_CALL_HANGUP_GROUP");
    	eventNames.put(1007,"LTE_REQ_CALL_HANGUP_PRIVATE");
    	eventNames.put(1008,"LTE_REQ_CALL_EXIT_GROUP");
    	eventNames.put(1009,"LTE_REQ_CALL_ACCEPT");
    	eventNames.put(1010,"LTE_REQ_CALL_REJECT");
    	eventNames.put(1011,"LTE_REQ_CALL_SWITCH_CAMERA");
    	eventNames.put(1012,"LTE_REQ_CALL_TAKE_PHOTO");
    	eventNames.put(1013,"LTE_REQ_CALL_START_RECORD");
    	eventNames.put(1014,"LTE_REQ_CALL_STOP_RECORD");
    	eventNames.put(1015,"LTE_REQ_CALL_VIDEO_QUALITY");
    	eventNames.put(1016,"LTE_REQ_CALL_ENABLE_HW_CODEC");
    	eventNames.put(1017,"LTE_REQ_CALL_SWITCH_SCALLGROUPCALL");
    	eventNames.put(1020,"LTE_REQ_CALL_HANGUP");
    	eventNames.put(1023,"LTE_REQ_BUTTON_PTT_SOS_STATUS");
        eventNames.put(1024,"LTE_REQ_CALL_SET_PREVIEW_WINDOW");
        eventNames.put(1025,"LTE_REQ_CALL_SET_REMOTE_WINDOW");
    	// Placed after 1025 although its id is lower; because the array sorts by key, this does
    	// not affect lookups.
    	eventNames.put(1021,"LTE_REQ_CALL_CANCEL_SWITCH_CALL");
    	eventNames.put(1026,"LTE_REQ_CALL_HIGHCALL_ACCEPT");
    	eventNames.put(1027,"LTE_REQ_CALL_HIGHCALL_REJECT");
    	eventNames.put(1028,"LTE_REQ_CALL_INTERNAL_HANGUP");
    	eventNames.put(1029,"LTE_REQ_SET_ORIENTATION");
    	eventNames.put(1031,"LTE_REQ_CALL_RESTART_AUDIO_STREAM");
    	
        // Response ids start at 1101, which has a name of its own; 1117 is skipped, so
        // getEventName(1117) returns the fallback prefix followed by 1117.
        eventNames.put(1101,"LTE_RESP_CALL_BASE");
    	eventNames.put(1102,"LTE_RESP_CALL_PROCEED");
    	eventNames.put(1103,"LTE_RESP_CALL_ALERTING");
    	eventNames.put(1104,"LTE_RESP_CALL_RSP");
    	eventNames.put(1105,"LTE_RESP_CALL_RLSRSP");
    	eventNames.put(1106,"LTE_RESP_CALL_RLSIND");
    	eventNames.put(1107,"LTE_RESP_CALL_REQ");
    	eventNames.put(1108,"LTE_RESP_CALL_DUPLEXCALLCONNECTED");
    	eventNames.put(1109,"LTE_RESP_CALL_GROUPCALLIND");
    	eventNames.put(1110,"LTE_RESP_CALL_FLOORINFO");
    	eventNames.put(1111,"LTE_RESP_CALL_FLOORGRANT");
    	eventNames.put(1112,"LTE_RESP_CALL_FLOORREJECT");
    	eventNames.put(1113,"LTE_RESP_CALL_FLOORWAIT");
    	eventNames.put(1114,"LTE_RESP_CALL_FLOORRLSRSP");
    	eventNames.put(1115,"LTE_RESP_CALL_FLOORRLSIND");
    	eventNames.put(1116,"LTE_RESP_CALL_FLOORTIMEOUT");
    	eventNames.put(1118,"LTE_RESP_CALL_TIMEOUT");
    	eventNames.put(1119,"LTE_RESP_CALL_HOLDIND");
    	eventNames.put(1120,"LTE_RESP_CALL_HIGHCALLIND");
    	eventNames.put(1121,"LTE_RESP_CALL_SAME_PRIORTY_CALLIND");
    	eventNames.put(1122,"LTE_RESP_CALL_VIDEO_SOURCE_IND");
    	eventNames.put(1123,"LTE_RESP_CALL_BUSY_ALERT_IND");
    	// 1201 is named on its own, well above the last call response 1123, so every id from 1124
    	// to 1200 falls back.
    	eventNames.put(1201,"CALL_LAST");
    	
    	//NM event
    	eventNames.put(1301, "LTE_REQ_PPP0_DISCONNECTED");
    	// Four consecutive ids, 1301 to 1304, alternating between disconnected and connected
    	// names.
    	eventNames.put(1302, "LTE_REQ_PPP0_CONNECTED");
    	eventNames.put(1303, "LTE_REQ_ECM_DATA_DISCONNECTED");
    	eventNames.put(1304, "LTE_REQ_ECM_DATA_CONNECTED");
    	
    	//Service event
    	eventNames.put(1501,"LTE_REQ_SRV_NOTIFY_CSQ");
        // Requests 1501 through 1515 are all present but inserted out of order, with 1508 placed
        // ahead of 1506 and 1507.
        eventNames.put(1502,"LTE_REQ_SRV_NOTIFY_SYSINFO");
    	eventNames.put(1503,"LTE_REQ_SRV_LOCINFO");
    	eventNames.put(1504,"LTE_REQ_SRV_CEREG");
        eventNames.put(1505, "LTE_REQ_SRV_QUERY_CFUN");
        eventNames.put(1508, "LTE_REQ_SRV_AIRPLANE");
    	eventNames.put(1506,"LTE_REQ_SRV_NOTIFY_ATTACH");
    	eventNames.put(1507,"LTE_REQ_SRV_NOTIFY_USB2HOST");
    	eventNames.put(1509, "LTE_REQ_SRV_STOP_MACHINE_FOR_CALL");
        eventNames.put(1510,"LTE_REQ_SRV_SHAKEHAND_IN_ROUND");
        eventNames.put(1511,"LTE_REQ_SRV_SHAKEHAND_IN_TIME_OUT");
        eventNames.put(1512, "LTE_REQ_SRV_RESET");
    	eventNames.put(1513,"LTE_REQ_SRV_DETACH");
    	eventNames.put(1514,"LTE_REQ_SRV_BAKE_MESSAGE");
    	eventNames.put(1515,"LTE_REQ_SRV_ATTACH");
    	// Responses 1601 through 1615 form a complete run; the first lines insert 1605, 1603 and
    	// 1604 before 1606, 1601 and 1602, which the sorted keys make irrelevant.
    	eventNames.put(1605, "LTE_RESP_SRV_CSQ");
        eventNames.put(1603, "LTE_RESP_SRV_MODE_CHANGED");
        eventNames.put(1604, "LTE_RESP_SRV_SYSINFO");
    	eventNames.put(1606,"LTE_RESP_SRV_SHAKEHAND_RESULT");
        eventNames.put(1601, "LTE_RESP_SRV_IMSI");
        eventNames.put(1602, "LTE_RESP_SRV_NOTIFY_PTT_REG_STATE");
    	eventNames.put(1607,"LTE_RESP_SRV_MODEM_DISCONN");
    	eventNames.put(1608,"LTE_RESP_SRV_RIL_CONNECTED");
        eventNames.put(1609, "LTE_RESP_SRV_QUERY_CFUN");
        eventNames.put(1610,"LTE_RESP_SRV_DISTANCE_CONTROL");
        eventNames.put(1611,"LTE_RESP_SRV_FALLBACK");
        eventNames.put(1612,"LTE_RESP_SRV_PTT_REGISTER_STATE");
        eventNames.put(1613,"LTE_RESP_SRV_DISTANCE_CONTROL_UPDATE");
        eventNames.put(1614,"LTE_RESP_SRV_TTY_USB_OPEN");
        eventNames.put(1615,"LTE_RESP_SRV_PTT_SUB_RESTRICTED");
        
        //System call
    	eventNames.put(1809, "LTE_REQ_SYS_SET_CLIENT_IP");
    	// System requests run from 1809 to 1827 with 1816 absent, so that id resolves to the
    	// fallback.
    	eventNames.put(1810, "LTE_REQ_SYS_QUERY_LC");
    	eventNames.put(1811, "LTE_REQ_SYS_SET_LC");
    	eventNames.put(1812, "LTE_REQ_SYS_SET_EMCI");
    	eventNames.put(1813, "LTE_REQ_SYS_SYNC_CP_TIME");
    	eventNames.put(1814, "LTE_REQ_SYS_SHUTDOWN");
    	eventNames.put(1815, "LTE_REQ_SYS_LOCATION_FROM_RIL");
    	eventNames.put(1817, "LTE_REQ_SYS_SET_CFUN");
    	eventNames.put(1818, "LTE_REQ_SYS_FOR_TEST_AT_CHANNEL");
    	eventNames.put(1819, "LTE_REQ_SYS_SEND_AT_COMMAND");
    	eventNames.put(1820,"LTE_REQ_SYS_REPORT_GPS_INFO");
    	eventNames.put(1821,"LTE_REQ_SYS_SET_WORKGROUP_NUM");
    	eventNames.put(1822,"LTE_REQ_SYS_CHECK_NEW_VERSION");
    	eventNames.put(1823,"LTE_REQ_SYS_MODIFY_USER_NAME");
    	eventNames.put(1824,"LTE_REQ_SYS_MODIFY_USER_PWD");
    	eventNames.put(1825,"LTE_REQ_SYS_QUERY_GROUP_MEMBER_INFO");
    	eventNames.put(1826,"LTE_REQ_SYS_SEND_GBCODE");
    	eventNames.put(1827, "LTE_REQ_SYS_START_EMERGALARM");

    	// System responses occupy 2300 to 2307 with no gaps, and 2300 itself carries a name.
    	eventNames.put(2300, "RESP_SYSTEM_BASE");
    	eventNames.put(2301, "LTE_RESP_SYS_QUERY_LC_RESULT");
    	eventNames.put(2302, "LTE_RESP_SYS_FOR_EMCI_DETAIL");
    	eventNames.put(2303, "LTE_RESP_SYS_FOR_AT_TIMEOUT");
    	eventNames.put(2304, "LTE_RESP_SYS_FOR_IMEI");
    	eventNames.put(2305, "LTE_RESP_SYS_FOR_NO_SIM");
    	eventNames.put(2306, "LTE_RESP_SYS_FOR_PRODTEST");
    	eventNames.put(2307, "LTE_RESP_SYS_FOR_MODEM_VERSION");
    	
        // Only 2900 and 2901 are vendor ids; the DMO responses begin at 2902, so extending this
        // run would collide with those keys, and whichever put runs later would win.
        eventNames.put(2900, "LTE_RESP_VENDOR_BASE");
        eventNames.put(2901, "LTE_RESP_VENDOR_ZMMI");
    	
    	// 2800 is lower than the 2900s inserted just before it and sits directly below the DMO
    	// requests from 2801, so by value it lies between the system and DMO bands, whatever its
    	// position in the code.
    	eventNames.put(2800, "SYSTEM_LAST");
    	
    	
    	//DMO
    	eventNames.put(2801,"DMO_REQ_BASE");
    	// DMO requests run from 2801 to 2809 without gaps.
    	eventNames.put(2802,"DMO_REQ_SYS_SET_SUBAUDIO");
        eventNames.put(2803,"DMO_REQ_SYS_SET_VOL");
        eventNames.put(2804,"DMO_REQ_SYS_SET_SNR");
        eventNames.put(2805,"DMO_REQ_SYS_TX_FREQ");
        eventNames.put(2806,"DMO_REQ_SYS_RX_FREQ");
        eventNames.put(2807, "DMO_REQ_GRANT");
        eventNames.put(2808, "DMO_REQ_GRANT_REL");
        eventNames.put(2809, "DMO_REQ_FACTORY_TEST");
    	// DMO responses run from 2902 to 2911 without gaps.
    	eventNames.put(2902,"DMO_RESP_CONNECT");
    	eventNames.put(2903,"DMO_RESP_QUERY_VER");
    	eventNames.put(2904,"DMO_RESP_RIL_CONNECT");
        eventNames.put(2905,"DMO_RESP_SET_AUTO_PWR");
        eventNames.put(2906,"DMO_RESP_SET_GROUP");
        eventNames.put(2907,"DMO_RESP_SET_GROUP_EX");
        eventNames.put(2908,"DMO_RESP_SET_VOLUME");
        eventNames.put(2909,"DMO_RESP_STATUS_CHANGE");
        eventNames.put(2910,"DMO_RESP_FLOOR_IDLE");
        eventNames.put(2911,"DMO_RESP_FLOOR_LISTEN");
    	
        
        // 3001 is named alone; the next entries jump to 3033, leaving 3002 to 3009 and 3012 to
        // 3032 unnamed, while 3010 and 3011 are added at the end of the block.
        eventNames.put(3001, "GROUPMANAGER_BASE");
        
        // Responses 3033 to 3038 skip 3036, which falls back.
        eventNames.put(3033, "GROUPMANAGER_RESP_BASE");
        eventNames.put(3034,"GROUPMANAGER_RESP_UPDATE_SCAN_GROUP");
        eventNames.put(3035,"GROUPMANAGER_RESP_UPDATE_ALL_GROUPS");
        eventNames.put(3037,"GROUPMANAGER_RESP_READ_GROUP_ID");
        eventNames.put(3038,"GROUPMANAGER_RESP_SCAN_GROUP_INDICATOR");
        
        // 3100 and 3102 are single named ids; 3101 has no entry.
        eventNames.put(3100, "GROUPMANAGER_REQ_LAST");
        
        eventNames.put(3102, "WMS_REQ_SEND");
        
        // Inserted last although numerically lower than 3033, with 3011 listed before 3010;
        // placement has no effect because the keys are sorted.
        eventNames.put(3011,"GROUPMANAGER_REQ_READ_IMSI");
        eventNames.put(3010,"GROUPMANAGER_RESP_IMSIIND");
	}

	/**
	 * Returns the stored name, or, for an id with no entry, the default built from the prefix and
	 * the decimal id; for example, 1018 gives the prefix followed by 1018. SparseArray.get with a
	 * default returns that default on a miss, so the result is never null here. The fallback
	 * string is built on every call, hit or miss, because Java evaluates the argument before get
	 * runs.
	 */
	public static String getEventName(int id) {		
		return eventNames.get(id, "Unkown Event:" + id);
	}
}
