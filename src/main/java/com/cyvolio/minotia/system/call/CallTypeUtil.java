/*
 * Converts between the call type and state codes kept in CallInfo and the mode and attribute codes
 * of CallRecord2.
 */
package com.cyvolio.minotia.system.call;

public class CallTypeUtil {
	
	public static int getNetworkFlag(int type) {
		// Returns 0 for types 1, 2, 3, 4 and 80, and 1 for every other type.
		int flag = 1;
		switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 80:
				flag = 0;
				break;
		}

		return flag;
	}


	public static int mapCallType(int group, int mode) {
		// group is the record's mode and mode its service type; mode 0 maps group 4 to 80, any
		// other mode maps 1 to 11 and 3 to 10, and unlisted groups pass through unchanged, so
		// group 7 stays 7.
		int type = group;
		if (mode == 0) {
			switch (group) {
				case 0:
					type = 2;
					break;
				case 1:
					type = 3;
					break;
				case 2:
					type = 1;
					break;
				case 3:
					type = 1;
					break;
				case 4:
					type = 80;
					break;
			}
		} else {
			switch (group) {
				case 0:
					type = 2;
					break;
				case 1:
					type = 11;
					break;
				case 2:
					type = 1;
					break;
				case 3:
					type = 10;
					break;
			}
		}
		return type;
	}


	public static int toGroupType(int type) {
		int mode;

		// Any type not listed, 4 included, yields mode 2.
		switch (type) {
			case 1:
			case 10:
				mode = 3;
				break;
			case 2:
				mode = 0;
				break;
			case 3:
			case 11:
			case 13:
				mode = 1;
				break;
			case 80:
				mode = 4;
				break;
			default:
				mode = 2;
				break;
		}

		return mode;
	}


	/**
	 * 特殊修正,非正常的呼叫状态码
	 * @param group
	 * @param suffix
	 */
	public static int toCallFlag(int group, int suffix) {
		// Only mode 3 is rewritten: attribute 0 becomes 16 and 1 becomes 17; fromCallFlag undoes
		// this, and also maps 2 to 0.
		if (group == 3 && suffix == 0) {
			suffix = 16;
		} else if (group == 3 && suffix == 1) {
			suffix = 17;
		}
		return suffix;
	}


	public static int fromCallFlag(int suffix) {
		//呼叫的属性需要修改成 CallRecord 支持的属性
		if (16 == suffix) {
			suffix = 0;
		} else if (17 == suffix) {
			suffix = 1;
		} else if (2 == suffix) {
			suffix = 0;
		}
		return suffix;
	}
}
