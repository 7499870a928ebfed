/*
 * Keeps one row of device settings in a content provider and maps integer keys to its columns. A
 * shared instance is built lazily from the global context. Its constructor inserts a default row
 * when the table is empty and then sets preempt_priority to "0". Each read runs a fresh query,
 * moves to the first row by _id and returns one column as a String or an Integer, depending on the
 * key. Each write clears the shared ContentValues, puts one column and calls update with no
 * selection. The typed getters and setters route through these keyed, synchronized read and write
 * helpers.
 */
package com.cyvolio.minotia.dataprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.cyvolio.minotia.system.GotaSystem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GotaSettings {
    /**
     * Created by the first getInstance call that finds a global context. It stays null until then,
     * so getInstance can return null.
     */
    private static GotaSettings settingsInstance = null;
    /**
     * Null when the constructor gets a null context. Reads then log and return null, and writes
     * log instead of updating.
     */
    private ContentResolver contentResolver = null;
    /**
     * Shared by every instance and kept between calls. Each write clears it first, so an update
     * sends only the column being set.
     */
    private static ContentValues pendingValues = null;

    /**
     * The default row is inserted before preempt_priority is reset, so the update has a row to
     * change.
     */
    public GotaSettings(Context context) {
        this.contentResolver = null;
        if (context != null) {
            this.contentResolver = context.getContentResolver();
        }
        Cursor cursor = null;
        if (this.contentResolver != null) {
            cursor = this.contentResolver.query(SettingsContract.Settings2.contentUri, null, null, null, "_id asc");
        }
        // Only an empty table gets a default row. With no resolver the cursor stays null and this
        // is skipped, which also keeps initDefaults from running with a null resolver.
        if (cursor != null && cursor.getCount() == 0) {
            initDefaults();
        }
        Log.v("GotaSettingsHelper", "init PREEMPT_PRIORITY");
        if (this.contentResolver != null) {
            // Runs on every construction, so preempt_priority goes back to "0" even when the row
            // already existed.
            setStringSetting(29, Integer.toString(0));
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Not synchronized. While GotaSystem has no global context this returns null, and the next
     * call tries to construct again.
     */
    public static GotaSettings getInstance() {
        if (settingsInstance == null && GotaSystem.getGlobalContext() != null) {
            Log.v("GotaSettingsHelper", "instance null");
            settingsInstance = new GotaSettings(GotaSystem.getGlobalContext());
        }
        return settingsInstance;
    }

    // Reads a single column of the settings row; the key selects the column.
    private synchronized Object readSetting(int key) {
        Object data = null;
        if (pendingValues == null) {
            pendingValues = new ContentValues();
        }
        if (this.contentResolver == null) {
            Log.e("GotaSettingsHelper", "resolver null!!!");
            return null;
        }
        // Queried again on every call, so each read sees the latest stored row. Sorting by _id
        // ascending makes the first row the earliest inserted one.
        Cursor c = this.contentResolver.query(SettingsContract.Settings2.contentUri, null, null, null, "_id asc");
        if (c != null && c.getCount() == 0) {
            initDefaults();
        }
        if (c != null) {
            c.moveToFirst();
        }
        try {
            // Integer columns come back as Integer through getInt and all others as String, so
            // callers must cast to the matching type. Keys 6, 14 and 16, and keys outside 1..47,
            // throw here; the catch below turns that into a null result.
            switch (key) {
                case 1:
                    data = c.getString(c.getColumnIndex("version_info"));
                    break;
                case 2:
                    data = Integer.valueOf(c.getInt(c.getColumnIndex("video_quality")));
                    break;
                case 3:
                    data = Integer.valueOf(c.getInt(c.getColumnIndex("DMO_settings")));
                    break;
                case 4:
                    data = Integer.valueOf(c.getInt(c.getColumnIndex("scan_type")));
                    break;
                case 5:
                    data = c.getString(c.getColumnIndex("group_name"));
                    break;
                case 7:
                    data = c.getString(c.getColumnIndex("record_path"));
                    break;
                case 8:
                    data = c.getString(c.getColumnIndex("fall_over_type"));
                    break;
                case 9:
                    data = c.getString(c.getColumnIndex("fall_over_time"));
                    break;
                case 10:
                    data = c.getString(c.getColumnIndex("fall_over_switch"));
                    break;
                case 11:
                    data = c.getString(c.getColumnIndex("group_switch"));
                    break;
                case 12:
                    data = c.getString(c.getColumnIndex("voice_control_switch"));
                    break;
                case 13:
                    data = c.getString(c.getColumnIndex("voice_control_level"));
                    break;
                case 15:
                    data = c.getString(c.getColumnIndex("DMO_send"));
                    break;
                case 17:
                    data = Integer.valueOf(c.getInt(c.getColumnIndex("DMO_SNR")));
                    break;
                case 18:
                    data = Integer.valueOf(c.getInt(c.getColumnIndex("DMO_sub_audio")));
                    break;
                case 19:
                    data = c.getString(c.getColumnIndex("DMO_volume"));
                    break;
                case 20:
                    data = c.getString(c.getColumnIndex("silent_when_flipped"));
                    break;
                case 21:
                    data = c.getString(c.getColumnIndex("lte_last_imsi"));
                    break;
                case 22:
                    data = c.getString(c.getColumnIndex("lte_imei"));
                    break;
                case 23:
                    data = c.getString(c.getColumnIndex("camera_night_viewing"));
                    break;
                case 24:
                    data = c.getString(c.getColumnIndex("voice_innercontrol_level"));
                    break;
                case 25:
                    data = c.getString(c.getColumnIndex("emergency_call_type"));
                    break;
                case 26:
                    data = Integer.valueOf(c.getInt(c.getColumnIndex("emergency_call_service")));
                    break;
                case 27:
                    data = c.getString(c.getColumnIndex("emergency_private_call_number"));
                    break;
                case 28:
                    data = c.getString(c.getColumnIndex("emergency_group_call_number"));
                    break;
                case 29:
                    data = c.getString(c.getColumnIndex("preempt_priority"));
                    break;
                case 30:
                    data = c.getString(c.getColumnIndex("emergency_private_call_number_sys"));
                    break;
                case 31:
                    data = c.getString(c.getColumnIndex("emergency_group_call_number_sys"));
                    break;
                case 32:
                    data = c.getString(c.getColumnIndex("emergency_private_video_call_number"));
                    break;
                case 33:
                    data = c.getString(c.getColumnIndex("apk_version"));
                    break;
                case 34:
                    data = c.getString(c.getColumnIndex("compile_time"));
                    break;
                case 35:
                    data = c.getString(c.getColumnIndex("minotia_service_ip"));
                    break;
                case 36:
                    data = c.getString(c.getColumnIndex("minotia_service_domain"));
                    break;
                case 37:
                    data = Integer.valueOf(c.getInt(c.getColumnIndex("minotia_service_port")));
                    break;
                case 38:
                    data = c.getString(c.getColumnIndex("minotia_local_ip"));
                    break;
                case 39:
                    data = c.getString(c.getColumnIndex("minotia_password"));
                    break;
                case 40:
                    data = c.getString(c.getColumnIndex("minotia_usernumber"));
                    break;
                case 41:
                    data = c.getString(c.getColumnIndex("minotia_mm_server_ip"));
                    break;
                case 42:
                    data = Integer.valueOf(c.getInt(c.getColumnIndex("minotia_mm_server_port")));
                    break;
                case 43:
                    data = c.getString(c.getColumnIndex("minotia_username"));
                    break;
                case 44:
                    data = c.getString(c.getColumnIndex("minotia_mds_server_ip"));
                    break;
                case 45:
                    data = Integer.valueOf(c.getInt(c.getColumnIndex("minotia_mds_server_port")));
                    break;
                case 46:
                    data = c.getString(c.getColumnIndex("minotia_default_dispatcher"));
                    break;
                case 47:
                    data = c.getString(c.getColumnIndex("minotia_gbcode"));
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + key);
            }
        } catch (Exception e) {
            // Every exception is only printed, including an unsupported key, so this method
            // returns null instead of throwing.
            e.printStackTrace();
        }
        // Always reached because exceptions are caught above, so the cursor is closed on success
        // and on failure.
        if (c != null) {
            c.close();
        }
        return data;
    }

    /**
     * Returns only the first line, or null for an empty file. The finally block closes the reader
     * even when readLine throws.
     */
    private String readFirstLine(String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename), 256);
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    /**
     * Takes only keys 13, 17, 18, 19, 24, 25, 26, 37, 42 and 45. Any other key throws
     * IllegalArgumentException to the caller before the resolver is touched, because the throw
     * sits outside the try block.
     */
    private synchronized void writeIntSetting(int key, int data) {
        if (pendingValues == null) {
            pendingValues = new ContentValues();
        }
        pendingValues.clear();
        switch (key) {
            case 13:
                pendingValues.put("voice_control_level", Integer.valueOf(data));
                break;
            case 17:
                pendingValues.put("DMO_SNR", Integer.valueOf(data));
                break;
            case 18:
                pendingValues.put("DMO_sub_audio", Integer.valueOf(data));
                break;
            case 19:
                pendingValues.put("DMO_volume", Integer.valueOf(data));
                break;
            case 24:
                pendingValues.put("voice_innercontrol_level", Integer.valueOf(data));
                break;
            case 25:
                pendingValues.put("emergency_call_type", Integer.valueOf(data));
                break;
            case 26:
                pendingValues.put("emergency_call_service", Integer.valueOf(data));
                break;
            case 37:
                pendingValues.put("minotia_service_port", Integer.valueOf(data));
                break;
            case 42:
                pendingValues.put("minotia_mm_server_port", Integer.valueOf(data));
                break;
            case 45:
                pendingValues.put("minotia_mds_server_port", Integer.valueOf(data));
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + key);
        }
        // With no resolver the value is logged and dropped; nothing is stored.
        if (this.contentResolver != null) {
            try {
                // Only the column just put is written here.
                this.contentResolver.update(SettingsContract.Settings2.contentUri, pendingValues, null, null);
            } catch (Exception e) {
                // Provider errors are printed and not rethrown, so callers cannot tell whether the
                // update took effect.
                e.printStackTrace();
            }
        } else {
            Log.e("GotaSettingsHelper", "mResolver is NULL  !!!!");
        }
    }

    /**
     * Stores every value as a String, including columns that readSetting returns through getInt.
     * Keys 6, 13, 14, 24, 25, 26, 33, 34, 37, 42 and 45, and keys outside 1..47, throw
     * IllegalArgumentException to the caller. Key 16 (DMO_RECEIVED) can be written here but has no
     * case in readSetting.
     */
    private synchronized void writeStringSetting(int key, String data) {
        if (pendingValues == null) {
            pendingValues = new ContentValues();
        }
        pendingValues.clear();
        switch (key) {
            case 1:
                pendingValues.put("version_info", data);
                break;
            case 2:
                pendingValues.put("video_quality", data);
                break;
            case 3:
                pendingValues.put("DMO_settings", data);
                break;
            case 4:
                pendingValues.put("scan_type", data);
                break;
            case 5:
                pendingValues.put("group_name", data);
                break;
            case 7:
                pendingValues.put("record_path", data);
                break;
            case 8:
                pendingValues.put("fall_over_type", data);
                break;
            case 9:
                pendingValues.put("fall_over_time", data);
                break;
            case 10:
                pendingValues.put("fall_over_switch", data);
                break;
            case 11:
                pendingValues.put("group_switch", data);
                break;
            case 12:
                pendingValues.put("voice_control_switch", data);
                break;
            case 15:
                pendingValues.put("DMO_send", data);
                break;
            case 16:
                pendingValues.put("DMO_RECEIVED", data);
                break;
            case 17:
                pendingValues.put("DMO_SNR", data);
                break;
            case 18:
                pendingValues.put("DMO_sub_audio", data);
                break;
            case 19:
                pendingValues.put("DMO_volume", data);
                break;
            case 20:
                pendingValues.put("silent_when_flipped", data);
                break;
            case 21:
                pendingValues.put("lte_last_imsi", data);
                break;
            case 22:
                pendingValues.put("lte_imei", data);
                break;
            case 23:
                pendingValues.put("camera_night_viewing", data);
                break;
            case 27:
                pendingValues.put("emergency_private_call_number", data);
                break;
            case 28:
                pendingValues.put("emergency_group_call_number", data);
                break;
            case 29:
                pendingValues.put("preempt_priority", data);
                break;
            case 30:
                pendingValues.put("emergency_private_call_number_sys", data);
                break;
            case 31:
                pendingValues.put("emergency_group_call_number_sys", data);
                break;
            case 32:
                pendingValues.put("emergency_private_video_call_number", data);
                break;
            case 35:
                pendingValues.put("minotia_service_ip", data);
                break;
            case 36:
                pendingValues.put("minotia_service_domain", data);
                break;
            case 38:
                pendingValues.put("minotia_local_ip", data);
                break;
            case 39:
                pendingValues.put("minotia_password", data);
                break;
            case 40:
                pendingValues.put("minotia_usernumber", data);
                break;
            case 41:
                pendingValues.put("minotia_mm_server_ip", data);
                break;
            case 43:
                pendingValues.put("minotia_username", data);
                break;
            case 44:
                pendingValues.put("minotia_mds_server_ip", data);
                break;
            case 46:
                pendingValues.put("minotia_default_dispatcher", data);
                break;
            case 47:
                pendingValues.put("minotia_gbcode", data);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + key);
        }
        if (this.contentResolver != null) {
            try {
                // Same single-column update with no selection as in writeIntSetting.
                this.contentResolver.update(SettingsContract.Settings2.contentUri, pendingValues, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("GotaSettingsHelper", "mResolver is NULL  !!!!");
        }
    }

    // Extracts the build date part of a /proc/version line.
    private String parseKernelBuildTime(String s) {
        String match = "Unavailable";
        try {
            // Needs matches(), so the whole line must fit the pattern. Group 4 runs from the first
            // weekday abbreviation to the end of the line. Example: "Linux version 4.9 (b@h) (gcc
            // 4.9 ) #3 SMP Tue build" gives group 1 "4.9", group 2 "b@h", group 3 "#3", and "SMP "
            // is taken by the lazy part, leaving group 4 "Tue build". A line with no gcc
            // parenthetical or no weekday returns "Unavailable".
            Matcher m = Pattern.compile("Linux version (\\S+) \\((\\S+?)\\) (?:\\(gcc.+? \\)) (#\\d+) (?:.*?)?((Sun|Mon|Tue|Wed|Thu|Fri|Sat).+)").matcher(s);
            if (m.matches()) {
                if (m.groupCount() >= 4) {
                    match = m.group(4);
                }
            }
            return match;
        } catch (Exception e) {
            e.printStackTrace();
            return "Unavailable";
        }
    }

    /**
     * Inserts one full default row and leaves pendingValues holding all of it; the next write
     * clears it before putting its own column. The caller must ensure the resolver is
     * non-null, because this method does not check it. minotia_permission is set only here; no key
     * reads or writes it.
     */
    private void initDefaults() {
        Log.v("GotaSettingsHelper", "init Gota Settings DB");
        // The compile_time default is the build-time text from the kernel's /proc/version, or
        // "Unavailable".
        String lteVer = readKernelVersion();
        // Replaces the shared buffer with a new object, so any columns a write had put there are
        // gone.
        pendingValues = new ContentValues();
        pendingValues.put("compile_time", lteVer);
        pendingValues.put("apk_version", "");
        pendingValues.put("version_info", "");
        // video_quality is stored as the text "384", while readSetting reads it through getInt.
        pendingValues.put("video_quality", Integer.toString(384));
        pendingValues.put("DMO_settings", "");
        pendingValues.put("DMO_send", Integer.valueOf(0));
        pendingValues.put("DMO_RECEIVED", Integer.valueOf(0));
        pendingValues.put("DMO_SNR", Integer.valueOf(0));
        pendingValues.put("DMO_sub_audio", Integer.valueOf(0));
        pendingValues.put("DMO_volume", Integer.valueOf(0));
        pendingValues.put("group_name", "ZiLTE");
        pendingValues.put("scan_type", Integer.valueOf(2));
        pendingValues.put("emergency_call_service", Integer.valueOf(0));
        pendingValues.put("emergency_call_type", Integer.valueOf(1));
        pendingValues.put("emergency_private_call_number", "");
        pendingValues.put("emergency_private_video_call_number", "");
        pendingValues.put("emergency_group_call_number", "");
        pendingValues.put("emergency_private_call_number_sys", "");
        pendingValues.put("emergency_group_call_number_sys", "");
        pendingValues.put("record_path", "");
        pendingValues.put("fall_over_type", Integer.valueOf(0));
        pendingValues.put("fall_over_time", Integer.valueOf(5));
        pendingValues.put("fall_over_switch", Integer.valueOf(0));
        pendingValues.put("group_switch", Integer.valueOf(1));
        pendingValues.put("voice_control_switch", Integer.valueOf(0));
        pendingValues.put("lte_last_imsi", "");
        pendingValues.put("voice_control_level", Integer.valueOf(3));
        pendingValues.put("voice_innercontrol_level", Integer.valueOf(3));
        pendingValues.put("silent_when_flipped", Integer.valueOf(0));
        pendingValues.put("lte_imei", Integer.valueOf(0));
        pendingValues.put("camera_night_viewing", Integer.valueOf(0));
        pendingValues.put("preempt_priority", Integer.valueOf(0));
        pendingValues.put("minotia_service_ip", "");
        pendingValues.put("minotia_service_domain", "");
        pendingValues.put("minotia_service_port", Integer.valueOf(0));
        pendingValues.put("minotia_local_ip", "");
        pendingValues.put("minotia_password", "");
        pendingValues.put("minotia_usernumber", "");
        pendingValues.put("minotia_gbcode", "");
        pendingValues.put("minotia_username", "");
        pendingValues.put("minotia_permission", "111111111");
        pendingValues.put("minotia_mm_server_ip", "203.0.113.24");
        pendingValues.put("minotia_mm_server_port", Integer.valueOf(5222));
        pendingValues.put("minotia_mds_server_ip", "");
        // This port defaults to an empty string, while readSetting reads it through getInt.
        pendingValues.put("minotia_mds_server_port", "");
        pendingValues.put("minotia_default_dispatcher", "");
        // A single insert. Callers run this only after a query found the table empty, which keeps
        // the table to one row.
        this.contentResolver.insert(SettingsContract.Settings2.contentUri, pendingValues);
    }

    /**
     * Only IOException falls back here, because parseKernelBuildTime already returns "Unavailable"
     * on its own failures.
     */
    private String readKernelVersion() {
        String kernelVersion;
        try {
            kernelVersion = parseKernelBuildTime(readFirstLine("/proc/version"));
        } catch (IOException e) {
            kernelVersion = "Unavailable";
        }
        return kernelVersion;
    }

    /**
     * An IllegalArgumentException for an unsupported key reaches the caller from here.
     */
    public void setIntSetting(int key, int value) {
        writeIntSetting(key, value);
    }

    public void setStringSetting(int key, String value) {
        writeStringSetting(key, value);
    }

    /**
     * Key 39 is the minotia_password column, the same key getPassword reads.
     */
    public void setPassword(String value) {
        setStringSetting(39, value);
    }

    /**
     * Needs a resolver and a readable row. A null result from readSetting makes the unboxing throw
     * NullPointerException.
     */
    public int getScanType() {
        return ((Integer) readSetting(4)).intValue();
    }

    /**
     * group_switch is read as text and parsed: the default 1 comes back as "1" and parses to 1. A
     * non-numeric value throws NumberFormatException.
     */
    public int getGroupSwitch() {
        return Integer.parseInt((String) readSetting(11));
    }

    public String getLteLastImsi() {
        return (String) readSetting(21);
    }

    public String getServiceIp() {
        return (String) readSetting(35);
    }

    public String getServiceDomain() {
        return (String) readSetting(36);
    }

    public int getServicePort() {
        // A freshly defaulted table gives 0, because initDefaults stores 0 for
        // minotia_service_port.
        return ((Integer) readSetting(37)).intValue();
    }

    public String getLocalIp() {
        return (String) readSetting(38);
    }

    public String getUserNumber() {
        return (String) readSetting(40);
    }

    public String getGbCode() {
        return (String) readSetting(47);
    }

    public String getPassword() {
        return (String) readSetting(39);
    }

    public String getUsername() {
        return (String) readSetting(43);
    }

    public String getMmServerIp() {
        return (String) readSetting(41);
    }

    public int getMmServerPort() {
        // Gives 5222 on a freshly defaulted table. Like the other int getters, it throws
        // NullPointerException when the read returns null.
        return ((Integer) readSetting(42)).intValue();
    }

    public String getMdsServerIp() {
        return (String) readSetting(44);
    }

    public int getMdsServerPort() {
        return ((Integer) readSetting(45)).intValue();
    }

    public String getDefaultDispatcher() {
        return (String) readSetting(46);
    }
}
