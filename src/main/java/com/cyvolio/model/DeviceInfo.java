/*
 * Single process-wide source of device facts used for model-specific behaviour. The instance is
 * built on the first getInstance call, reading the global context, the default display's size, and
 * Build.MODEL and Build.BOARD once. Most predicates then test prefixes or exact matches on those
 * cached strings, and the screen checks use the cached width and height. Other predicates read
 * live data on each call: a system property, the locale, display metrics, global settings, a
 * stored preference, or a freshly built FunctionConfig or DeviceConfig. Several composite checks
 * combine the simpler ones.
 */
package com.cyvolio.model;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cyvolio.config.DeviceConfig;
import com.cyvolio.config.FunctionConfig;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.receiver.ConfigKeys;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceInfo {


    public String onlineAction = "android.ptt.online";

    public String offlineAction = "android.ptt.offline";
    private String model;

    private String board;

    private int screenWidth;

    private int screenHeight;

    WindowManager windowManager;

    private Context context;

    /**
     * Holder class idiom: the JVM initialises InstanceHolder only when getInstance first touches
     * it, so the constructor runs once, at that moment, and the global context must already be
     * available.
     */
    private static class InstanceHolder {
        static DeviceInfo instance = new DeviceInfo();
    }


    private DeviceInfo() {
        context = GotaSystem.getGlobalContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        // getSize reports the size in the current orientation, and the stored width and height are
        // not updated afterwards. This is why the size checks below work on the smaller and larger
        // side rather than on width and height.
        display.getSize(outPoint);
        screenHeight = outPoint.y;
        screenWidth = outPoint.x;
        model = Build.MODEL;
        board = Build.BOARD;
    }

    public static DeviceInfo getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Reads the ro.ztegd.opt system property through reflection with an empty default. Any
     * exception is logged and leaves the result as an empty string, which matches neither region
     * name checked below.
     */
    private String getOptProperty() {
        String result = "";
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class, String.class);
            result = (String) method.invoke(null, "ro.ztegd.opt", "");
        } catch (Exception e) {
            Log.e("DeviceInfo", e.getMessage());
        }
        return result;
    }


    public boolean isYlT5() {
        return model.startsWith("YL-T5");
    }

    public boolean isE700() {
        return model.startsWith("e700");
    }

    public boolean isE350() {
        return model.contains("e350");
    }

    public boolean isT7() {
        return model.equals("T7");
    }

    public boolean isRs802() {
        return model.startsWith("rs802_64");
    }

    // 是否为GH900设备
    public boolean isGh900() {
        return model.startsWith("GH900");
    }

    public boolean isBnat68() {
        String buildModel = model;
        Log.d("DeviceInfo", "--buildModel:" + buildModel);
        return (buildModel != null && buildModel.startsWith("BNAT68"));
    }

    /**
     * Counts HF models as part of the K400 family, so isSpecialBoardDevice also accepts them.
     */
    public boolean isK400Family() {
        return model.startsWith("K400") || isHf();
    }

    public boolean isHf() {
        return model.startsWith("HF");
    }

    public boolean isXlH9OrMxB5() {
        return model.startsWith("xl_h9") || model.startsWith("mx_b5");
    }

    public boolean isH1() {
        Log.d("DeviceInfo", "isH1: " + model);
        return "DSJ-HECH1A1".equals(model);
    }

    public boolean isNubiaNx612j() {
        return Build.BRAND.equals("nubia") && model.equals("NX612J");
    }

    public boolean isXinjiang() {
        String valueProperty = getOptProperty();
        Log.d("DeviceInfo", "isForXinjiang " + valueProperty);
        return "XINJIANG".equals(valueProperty);
    }

    public boolean isNormalScreenDevice() {
        return !isSmallScreen() && isSupportedPhone();
    }

    public boolean isFeatureEnabledDevice() {
        return isFeatureA() && !isGh65();
    }


    public boolean isNubiaOrRs802() {
        return isNubiaNx612j() || isRs802();
    }

    public boolean isH1OrTelo580() {
        return isH1() || isTelo580();
    }

    public boolean isNubiaPhone() {
        return isNubiaNx612j();
    }

    public boolean isNubiaPhoneAlt() {
        return isNubiaNx612j();
    }

    public boolean isConquestS8() {
        return model.equals("conquest-S8");
    }

    public boolean isDsjT1() {
        return model.equals("DSJ-T1");
    }

    public boolean isBoardRx03OrDj() {
        return isRx03Board() || isDj017Board() || isDj035Board();
    }

    public boolean isSpecialBoardDevice() {
        return isK400Family() || isDj017Board() || isXlH9OrMxB5() || isDj035Board();
    }

    /**
     * Matches the model prefixes instk and YL-T5 and the exact model T7.
     */
    public boolean isRestrictedDevice() {
        return model.startsWith("instk") || model.equals("T7") || model.startsWith("YL-T5");
    }

    /**
     * Uses the shorter side, so orientation does not matter: 240x320 in either direction is small,
     * while 480x800 is not.
     */
    public boolean isSmallScreen() {
        return Math.min(screenWidth, screenHeight) <= 320;
    }

    /**
     * Unlike the cached size, this reads fresh display metrics on each call and needs exactly 480
     * wide by 800 high, so a device reporting 800x480 in landscape returns false.
     */
    public boolean is480x800Screen() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return (metrics.widthPixels == 480 && metrics.heightPixels == 800);
    }

    /**
     * ENTER counts as handled on GH65, GM65 and the e68/Q91/TruTalk-l910 group, DPAD_CENTER only
     * on that last group, and every other key code returns false.
     */
    public boolean isHandledKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                return (isGh65()||isGm65()||isE68OrQ91());
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return isE68OrQ91();
            default:
                return false;
        }
    }

    /**
     * 检测是否为LTE工作模式
     *
     * @param context
     * @return
     */
    public boolean isLteWorkMode(Context context) {
        // Every device other than GH900, BNAT68 and GH820, and every device below API 21, reports
        // LTE mode. For those three models the global settings decide, and an unset setting reads
        // as -1.
        boolean isLte = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int type = Settings.Global.getInt(context.getContentResolver(), "work_mode_lte_or_network", -1);
            int pdtMpt = Settings.Global.getInt(context.getContentResolver(), "cluster_mode_pdt_mpt", -1);
            if (isGh900() || isBnat68() || isGh820()) {
                // GH900 and BNAT68 need work mode 1 or 2 and cluster mode 6, so type 2 with pdtMpt
                // 6 gives true but type 2 with pdtMpt -1 gives false. GH820 checks only the
                // cluster mode.
                if (isGh900() || isBnat68()) {
                    isLte = ((type == 1 || type == 2) && pdtMpt == 6);
                } else if (isGh820()) {
                    isLte = (pdtMpt == 6);
                }
            }
        }
        return isLte;
    }

    public boolean isGh65() {
        return model.startsWith("GH65");
    }

    public boolean isGm65() {
        return model.startsWith("GM65");
    }

    public boolean isYlT3() {
        return model.startsWith("YL-T3");
    }

    public boolean isGh880() {
        return model.startsWith("GH880");
    }

    public boolean isE68OrQ91() {
        String key = model;
        return key.startsWith("e68") ||
                key.startsWith("Q91")
                || key.startsWith("TruTalk-l910");
    }

    /**
     * True when the model begins with any of these ten prefixes.
     */
    public boolean isInDeviceWhitelist() {
        String key = model;
        return key.startsWith("GH65") ||
                key.startsWith("e68") ||
                key.startsWith("GH800") ||
                key.startsWith("GH880") ||
                key.startsWith("GH700") ||
                key.startsWith("e850") ||
                key.startsWith("e700") ||
                key.startsWith("GH900") ||
                key.startsWith("BNAT68") ||
                key.startsWith("GH820");
    }

    public boolean isGh820() {
        return model.startsWith("GH820");
    }

    public boolean isGh700() {
        return model.startsWith("GH700");
    }

    /**
     * Same screen and phone test as isNormalScreenDevice, with the added requirement of a Chinese
     * UI language.
     */
    public boolean isChineseNormalScreen() {
        return !isSmallScreen() && isSupportedPhone() ? isChineseLocale() : false;
    }

    public boolean isTelo580() {
        return model.equals("TELO_TE580");
    }

    public boolean isTelo590() {
        return model.equals("TELO_TE590");
    }

    public boolean isChineseLocale() {
        // Reads the current configuration locale on every call, so a language change takes effect
        // at once; the language code zh matches.
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language.endsWith("zh");
    }

    public boolean isBeijing() {
        String valueProperty = getOptProperty();
        Log.d("DeviceInfo", "isForBEIJING " + valueProperty);
        return "BEIJING".equals(valueProperty);
    }

    public boolean isFeatureSettingOn() {
        // A missing preference counts as enabled, since the stored value defaults to true.
        return SettingsStore.getInstance(context).getBoolean(ConfigKeys.lightUpScreenEnable, true);
    }


    public boolean isSupportedByFeatures() {
        // The excluded prefixes are the same first six that isSupportedPhone excludes.
        String name = model;
        Log.d("DeviceInfo", " this device name is :" + name);
        // Excludes the listed model prefixes and also requires isShowVirtualPTTKey in FunctionConfig.
        return !name.startsWith("GH65") && !name.startsWith("e68") && !name.startsWith("Q91") && !name.startsWith("TruTalk-l910") && !name.startsWith("YL-T3") && !name.startsWith("T298S") && new FunctionConfig().isShowVirtualPTTKey();
    }

    /**
     * Each FunctionConfig-backed method from here builds a new FunctionConfig per call and returns
     * one of its settings without caching it.
     */
    public boolean isFeatureA() {
        return new FunctionConfig().isSupportMM();
    }

    public boolean isT7Device() {
        return isT7();
    }

    public boolean isFeatureE() {
        return new FunctionConfig().isSupportWriteAccount();
    }

    public boolean isFeatureF() {
        return new FunctionConfig().isRequireToneVolumeLower();
    }

    public boolean isFeatureG() {
        return new FunctionConfig().isSupportDuplex();
    }

    public boolean isFeatureH() {
        return new FunctionConfig().isVoiceCallUseStreamMusic();
    }

    public boolean isFeatureI() {
        return new FunctionConfig().isAudioModeNotUseCommunication();
    }

    public int getFeatureJ() {
        return new FunctionConfig().getRecordingSource();
    }

    public boolean isFeatureK() {
        return new FunctionConfig().isUseLauncher();
    }

    public boolean isSupportInputMethod() {
        DeviceConfig deviceConfig = new DeviceConfig();
        Log.i("DeviceInfo", "dd isSupportInputMethod =" + deviceConfig.isSupportInputMethod());
        return deviceConfig.isSupportInputMethod();
    }

    public boolean canRemoveLr() {
        DeviceConfig deviceConfig = new DeviceConfig();
        Log.i("DeviceInfo", "dd foucsCanRemoveLR =" + deviceConfig.isSupportInputMethod());
        return deviceConfig.isFocusCanRemovedLR();
    }

    public boolean isFeatureN() {
        return new FunctionConfig().isSupportOTA();
    }

    public boolean isFeatureO() {
        return new FunctionConfig().isSupportMDS();
    }


    public boolean isNeedsSpecialHandling() {
        // True when isPlayToneDelay is on, or on GH900, BNAT68, Nubia NX612J or GH820 whatever the
        // config says.
        return new FunctionConfig().isPlayToneDelay() || getInstance().isGh900() || getInstance().isBnat68() || getInstance().isNubiaNx612j() || getInstance().isGh820();
    }

    public boolean isVariantA() {
        // Requires a medium-density-sized screen on a model that is neither GH65 nor restricted;
        // isVariantB drops the restricted-model condition.
        return !isGh65() && !isRestrictedDevice() && isMediumDensity();
    }

    public boolean isVariantB() {
        return !isGh65() && isMediumDensity();
    }

    public boolean isLowDensityDevice() {
        return isLowDensity();
    }

    /**
     * Requires a model outside the six excluded prefixes, not restricted, not of low-density size,
     * and a DeviceConfig that reports touch input. isNormalScreenDevice and isChineseNormalScreen
     * build on this.
     */
    public boolean isSupportedPhone() {
        String name = model;
        Log.d("DeviceInfo", " this device name is :" + name);
        Log.d("DeviceInfo", "Build.PRODUCT:" + Build.PRODUCT);
        Log.d("DeviceInfo", "Build.DEVICE:" + Build.DEVICE);
        Log.d("DeviceInfo", "Build.BOARD:" + board);
        DeviceConfig deviceConfig = new DeviceConfig();
        return !name.startsWith("GH65") && !name.startsWith("e68") && !name.startsWith("Q91") && !name.startsWith("TruTalk-l910") && !name.startsWith("YL-T3") && !name.startsWith("T298S") && !isRestrictedDevice() && !isLowDensityDevice() && deviceConfig.isTouchDevice();
    }

    public boolean isLowDensity() {
        // Compares the cached pixel sides: 120x160 in either orientation qualifies, while 240x320
        // does not.
        int min = Math.min(screenWidth, screenHeight);
        int max = Math.max(screenHeight, screenWidth);
        return min >= 120 && max <= 160;
    }

    public boolean isMediumDensity() {
        // Needs a shorter side of at least 240 and a longer side of at most 320, so 240x320
        // qualifies while 320x480 fails because its longer side exceeds 320.
        int min = Math.min(screenWidth, screenHeight);
        int max = Math.max(screenHeight, screenWidth);
        return min >= 240 && max <= 320;
    }

    public boolean isSe500() {
        return model.startsWith("SE500");
    }

    /**
     * Board checks use the Build.BOARD value cached at construction rather than the model string.
     */
    public boolean isRx03Board() {
        return board.startsWith("RX03");
    }

    public boolean isDj017Board() {
        return board.startsWith("DJ017");
    }

    public boolean isDj035Board() {
        return board.startsWith("DJ035");
    }
}
