/*
 * Groups unrelated helpers: power-of-two sampling and two-pass bitmap decoding, pinyin-aware
 * highlighting of search hits, resolving a phone number to a display name or owner ID,
 * single-toast display, and file-type and package checks. Number lookups branch on an integer
 * type: 2 uses the personal contact stores, 1 and 3 use group data, and any other value falls
 * through to the input or a default. getUserType produces the userType that getContactNameByType
 * expects, decodeSampledBitmap relies on calcSampleSize, and highlightMatch relies on isAlphabetic
 * and removeSpecialChars.
 */
package com.minotia.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.main.contacts.ContactIndex;
import com.cyvolio.minotia.dataprovider.AddrBookHelper;
import com.cyvolio.minotia.dataprovider.ContactsDao;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.ContactRecord;
import com.cyvolio.model.GroupContact;
import com.cyvolio.model.GroupInfo;
import com.cyvolio.model.GroupMember;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared across the app; most of them read from MinotiaApp's global context.
 */
public class CommonUtils {

	/**
	 * Shared by every toast helper below; each one sets it back to null right after show, so
	 * unless other code stores a Toast here, every call builds a new one.
	 */
	public static Toast toast = null;

    /**
     * Returns the smallest power of two that brings both sides within the message_pic_width
     * dimension, as BitmapFactory's inSampleSize expects. Example with a 480 px limit: 2000x1000
     * fails at 1, 2 and 4 (500 is still too wide), then 8 gives 250x125, so 8 is returned. Integer
     * division drops fractions, so a side exactly at the limit passes.
     */
    public static int calcSampleSize(int width, int height) {
        int size = 1;
        int maxLength = (int) MinotiaApp.getGlobalContext().getResources().getDimension(R.dimen.message_pic_width);
        while (width / size > maxLength || height / size > maxLength) {
            size *= 2;
        }
        Log.d("--eChathttp", "calcSampleSize " + width + ", " + height + ", " + size);
        return size;
    }

    /**
     * Returns str with the part matched by inputstr coloured blue; a null query returns it
     * unstyled. A letter query is matched against the full pinyin of str if it occurs there, else
     * against the pinyin initials if they start with it; anything else is matched
     * case-insensitively against str itself. Pinyin offsets are mapped back to character positions
     * of str through ContactIndex's per-character spelling lengths.
     */
    public static SpannableString highlightMatch(String str, String inputstr) {
        Log.d("PubFunction", " SpannableString string=" + str + " inputstr=" + inputstr);
        String temp = "";
        SpannableString string = new SpannableString(str);
        if (inputstr == null) {
            return string;
        }
        inputstr = inputstr.toLowerCase();
        boolean findHeadChar = false;
        int[] pinyinLengths = null;

        if (isAlphabetic(inputstr) && (ContactIndex.getInstance().getPinyin(str)).contains(inputstr)) {
            temp = ContactIndex.getInstance().getPinyin(str).toLowerCase();
            pinyinLengths = ContactIndex.getInstance().getPinyinLengths(str);
        } else if (isAlphabetic(inputstr) && (ContactIndex.getInstance().getPinyinInitials(str)).startsWith(inputstr)
        ) {
            temp = ContactIndex.getInstance().getPinyin(str).toLowerCase();
            pinyinLengths = ContactIndex.getInstance().getPinyinLengths(str);
            int j = 0;
            String headChars = "";
            // collect the typed characters that fall on the start of each spelled syllable
            for (int i = 0; i < temp.length() && j < inputstr.length(); i++) {
                headChars = headChars + inputstr.charAt(j);
                j = j + 1;
            }
            // Because i and j advance together, headChars ends up as the first min(pinyin length,
            // query length) characters of the query.
            inputstr = headChars;
            // From here the query is matched against the initials, one letter per character that
            // has a spelling, and findHeadChar makes the code below colour only the first hit.
            temp = ContactIndex.getInstance().getPinyinInitials(str).toLowerCase();
            findHeadChar = true;
        } else {
            temp = str.toLowerCase();
        }
        // Strips the characters in removeSpecialChars' class; the rest is matched as literal
        // text.
        inputstr = removeSpecialChars(inputstr);
        Pattern p = Pattern.compile(Pattern.quote(inputstr));
        // The matcher runs on temp (pinyin, initials or lowercased str), while spans go on string,
        // which was built from the original str.
        SpannableString sp = new SpannableString(temp);
        Matcher m = p.matcher(sp);

        if (findHeadChar) {
            if (m.find()) {
                int tStart = m.start();
                int tEnd = m.end();
                // The initials leave out blanks, so the match colours the characters whose
                // spellings it starts.
                for (int i = 0, pos = 0; i < pinyinLengths.length; i++) {
                    if (pinyinLengths[i] > 0) {
                        // pos counts only characters with a spelling, matching the initials'
                        // indexing; with lengths {3, 2, 4} and a hit on initials 1 to 3, tStart
                        // becomes 1 and tEnd 3, so characters 1 and 2 of str turn blue.
                        tStart = pos == m.start() ? i : tStart;
                        tEnd = pos < m.end() ? i + 1 : tEnd;
                        pos++;
                    }
                }
                string.setSpan(new ForegroundColorSpan(Color.BLUE), tStart, tEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else {
            // Every hit is coloured here; with no pinyin lengths (the plain-text case) the match
            // offsets in the lowercased str are used as they are.
            while (m.find()) {
                int tStart = m.start();
                int tEnd = m.end();
                // A match in the pinyin colours the characters whose spellings it touches.
                for (int i = 0, pos = 0; pinyinLengths != null && i < pinyinLengths.length; pos += pinyinLengths[i++]) {
                    // pos is the offset where character i's spelling starts. With spellings wan,
                    // li, ming (lengths 3, 2, 4) and query lim, the hit is 3..6: tStart moves to 1
                    // at pos 3, tEnd reaches 3 at pos 5, colouring the second and third
                    // characters.
                    tStart = pos <= m.start() ? i : tStart;
                    tEnd = pos < m.end() ? i + 1 : tEnd;
                }
                string.setSpan(new ForegroundColorSpan(Color.BLUE), tStart, tEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return string;
    }

    /**
     * Returns the name field of the first member of the person with this id, or null when the
     * person is missing or has no members.
     */
    public static String getPersonNumber(long id, int searchType) {
        String num = null;
        ContactsDao dao = new ContactsDao(MinotiaApp.getGlobalContext());
        GroupInfo info = dao.getPerson(id);
        if (info != null && info.getMembers().size() > 0) {
            num = ((GroupMember) info.getMembers().get(0)).getName();
            Log.e("zk", "getPersonNumber(): num  =  " + num);
        } else {
            Log.e("zk", "info is null ! " + id);
        }
        return num;
    }

    /**
     * Yields versionName of this app's own package, found by scanning installed packages, or an
     * empty string when the scan misses it.
     */
    public static String getAppVersion(Context context) {
        PackageInfo pkgInfo = getInstalledPackageInfo(context, context.getPackageName());
        StringBuilder sb = new StringBuilder();
        if (pkgInfo != null) {
            sb.append(pkgInfo.versionName);
        }
        return sb.toString();
    }

    public static String normalizeNumber(String number) {
        // Removes every hyphen and space, then trims any other surrounding whitespace; null stays
        // null. Example: " 138-0013 8000" gives "13800138000".
        String s = number == null ? number : number.replaceAll("-", "").replaceAll(" ", "");
        return s == null ? null : s.trim();
    }

    /**
     * Resolves number to a display name, returning number unchanged when nothing matches or type
     * is not 1, 2 or 3. For type 2, CallHelper.hasContact chooses between the address book's first
     * record and the ContactsDao person found by number; types 1 and 3 take the first group from
     * GroupDataProvider.
     */
    public static String getContactName(String number, int type) {
        CallHelper helper = new CallHelper(MinotiaApp.getGlobalContext());
        if (type == 2) {
            if (helper.hasContact(number)) {
                if (AddrBookHelper.getInstance() != null) {
                    ArrayList<ContactRecord> records = AddrBookHelper.getInstance().findAddrBooksByNumber(number);
                    if (records.size() != 0) {
                        number = records.get(0).getName();
                    }
                }
            } else {
                ContactsDao dao = new ContactsDao(MinotiaApp.getGlobalContext());
                GroupInfo info = dao.findPersonByNumber(number);
                if (info != null) {
                    number = info.getName();
                }
            }

        } else if (type == 3 || type == 1) {
            if (GroupDataProvider.getInstance() != null) {
                ArrayList<GroupContact> groups = GroupDataProvider.getInstance().findGroupsByNumber(number);
                if (groups.size() != 0) {
                    number = groups.get(0).getName();
                }
            }

        }
        return number;
    }

    /**
     * Same lookup as getContactName, except that for type 2 the caller's userType picks the store:
     * 1 means the address book, any other value ContactsDao. getUserType returns that value.
     */
    public static String getContactNameByType(String number, int type, int userType) {
        if (type == 2) {
            if (userType == 1) {
                if (AddrBookHelper.getInstance() != null) {
                    ArrayList<ContactRecord> records = AddrBookHelper.getInstance().findAddrBooksByNumber(number);
                    if (records.size() != 0) {
                        number = records.get(0).getName();
                    }
                }
            } else {
                ContactsDao dao = new ContactsDao(MinotiaApp.getGlobalContext());
                GroupInfo info = dao.findPersonByNumber(number);
                if (info != null) {
                    number = info.getName();
                }
            }


        } else if (type == 3 || type == 1) {
            if (GroupDataProvider.getInstance() != null) {
                ArrayList<GroupContact> groups = GroupDataProvider.getInstance().findGroupsByNumber(number);
                if (groups.size() != 0) {
                    number = groups.get(0).getName();
                }
            }

        }

        return number;
    }

    /**
     * Builds a short toast or, when the field already holds one, reuses it with new text. Clearing
     * the field after show means the next call builds a fresh Toast rather than changing this one.
     */
    public static void showToast(Context context, int stringId) {
        if (toast == null) {
			toast = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
		} else {
            toast.setText(stringId);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
        toast = null;
    }

    /**
     * Posts showToast to the main looper so it runs on the UI thread, whichever thread calls this;
     * the extra thread only performs the post.
     */
    public static void showToastOnMainThread(final Context context, final int stringId,int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(context,stringId);
                    }
                });
            }
        }).start();

    }

    /**
     * Same as showToast, but takes literal text instead of a string resource.
     */
    public static void showToastText(Context context, String str) {
        if (toast == null) {
            toast =
                    Toast.makeText(context, str, Toast.LENGTH_SHORT);
        } else {
            toast.setText(str);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
        toast = null;

    }

    public static boolean isNetworkAvailable() {
        Context context = MinotiaApp.getGlobalContext();
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // No active network yields false; otherwise the active network's availability is returned.
        return mNetworkInfo != null ? mNetworkInfo.isAvailable() : false;
    }

    /**
     * Maps a number to 1 when its address-book user type is 1, 0 for any other personal number
     * (type 2), 2 for group types 1 and 3, and -1 for anything else. Example: numberType 2 with
     * stored type 5 gives 0.
     */
    public static int getUserType(String currentNumber, int numberType) {
        int mUserType = -1;
        if (numberType == 2) {
            mUserType = AddrBookHelper.getInstance().findUserTypeByNumber(currentNumber);
            mUserType = mUserType == 1 ? 1 : 0;
        } else if (numberType == 3 || numberType == 1) {
            mUserType = 2;
        }
        Log.d("PubFunction", "getUserType--number:" + currentNumber + ",numberType:" + numberType + ",mUserType:" + mUserType);
        return mUserType;

    }

    /**
     * Scans the full installed-package list for an exact name and returns the first match, or
     * null.
     */
    private static PackageInfo getInstalledPackageInfo(Context context, String pkgName) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo p : packages) {
            if (p.packageName.equals(pkgName)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Long, centred toast; it always builds a new Toast and then clears the shared field.
     */
    public static void showCenterToast(Context context, int resourceId) {
        toast = Toast.makeText(context, resourceId, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        toast = null;
    }

    /**
     * True when a fixed launcher package is installed.
     */
    public static boolean isLauncherInstalled() {
        return isPackageInstalled(MinotiaApp.getGlobalContext(), "com.beltetra.echat.launcher");
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which the catch turns into false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo != null;
    }

    /**
     * Reads the locale of the global context, not of mContext; any Chinese region counts because
     * only the language code "zh" is compared.
     */
    public static boolean isChineseLanguage(Context mContext) {
        String language = MinotiaApp
                .getGlobalContext().getResources().getConfiguration().locale
                .getLanguage();
        Log.d("PubFunction", "language:" + language);
        return TextUtils.equals(language, "zh");
    }

    public static Bitmap decodeSampledBitmap(String filePath) {
        // Two decode passes: the first, with inJustDecodeBounds, fills outWidth and outHeight
        // without allocating pixels, so the sample size is known before the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        File file = new File(filePath);
        // A missing file returns null before any decoding.
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calcSampleSize(options.outWidth, options.outHeight);
        // Must be reset, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(filePath, options);
        return bm;
    }

    /**
     * True only when the address book reports user type 1, the same test getUserType uses to
     * return 1.
     */
    public static boolean isPrivateNumber(String number) {
        int userType = -1;
        userType = AddrBookHelper.getInstance().findUserTypeByNumber(number);
        return userType == 1;
    }

    /**
     * Returns the ContactsDao person id for type 2, the first group's owner id for types 1 and 3,
     * and -1 when nothing matches or for any other type.
     */
    public static long getNumberId(String number, int type) {
        long ownerId = -1;
        if (type == 2) {
            Log.d("PubFunction", "type:NUMBER_TYPE_RPIVATE");
            ContactsDao dao = new ContactsDao(MinotiaApp.getGlobalContext());
            GroupInfo info = dao.findPersonByNumber(number);
            if (info != null) {
                ownerId = info.getId();
            }
        } else if (type == 3 || type == 1) {
            if (GroupDataProvider.getInstance() != null) {
                Log.d("PubFunction", "type:Group");
                ArrayList<GroupContact> groups = GroupDataProvider.getInstance().findGroupsByNumber(number);
                if (groups.size() != 0) {
                    ownerId = groups.get(0).getOwnerId();
                }
            }
        }
        return ownerId;
    }

    /**
     * Empty string when the settings singleton is null.
     */
    public static String getLocalNumber() {
        if (GotaSettings.getInstance() != null) {
            return GotaSettings.getInstance().getUserNumber();
        }
        return "";
    }

    public static String getLocalName() {
        if (GotaSettings.getInstance() != null) {
            return GotaSettings.getInstance().getUsername();
        }
        return "";
    }

    /**
     * MINI_KIND thumbnail; null when ThumbnailUtils cannot make one.
     */
    public static Bitmap createVideoThumbnail(String filePath) {
        Bitmap b = ThumbnailUtils.createVideoThumbnail(filePath, Thumbnails.MINI_KIND);
        if (b == null) {
            return null;
        }
        return b;
    }

    /**
     * Keeps the text after the last slash; a path with no slash comes back whole, because
     * lastIndexOf gives -1. Example: "/sdcard/a/b.jpg" gives "b.jpg". Null or empty gives null.
     */
    public static String getFileName(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            return filePath.substring(filePath.lastIndexOf("/") + 1);

        } else {
            return null;
        }
    }

    /**
     * Returns the number, not the name, of the first fast-call group, or an empty string.
     */
    public static String getCurrentGroupName() {
        if (GroupDataProvider.getInstance() != null) {
            GroupContact groups = GroupDataProvider.getInstance().getFirstFastCall();
            if (groups != null) {
                return groups.getNumber();
            }
        }
        return "";
    }

    public static boolean isTempGroupCalling() {
        Log.d("PubFunction", " isTempGroupCalling");
        // The current LTE call info is cast to CallRecord2; no current call means false.
        CallRecord2 callBack = (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
        if (callBack != null) {
            return callBack.isTempGroupCall;
        }
        return false;
    }

    /**
     * This and the extension checks below lower-case the path first, so ".JPG" matches; null or
     * empty is false.
     */
    public static boolean isImageFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            path = path.toLowerCase();
            if (path.endsWith(".jpg") || path.endsWith(".jpeg")
                    || path.endsWith(".gif") || path.endsWith(".png") || path.endsWith(".bmp")
                    || path.endsWith(".pic")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isThreeGppFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            path = path.toLowerCase();
            if (path.endsWith(".3gpp")) {
                return true;
            }
        }
        return false;
    }

    /**
     * ".3gpp" files do not match here, since they do not end in ".3gp"; isThreeGppFile covers
     * them.
     */
    public static boolean isVideoFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            path = path.toLowerCase();
            if (path.endsWith(".mp4") || path.endsWith(".3gp")) {
                return true;
            }
        }
        return false;
    }

    /**
     * matches tests the whole string and * allows zero letters, so an empty string counts as
     * alphabetic; a null argument throws.
     */
    public static boolean isAlphabetic(String s) {
        return s.matches("^[a-zA-Z]*");
    }

    /**
     * Duration in milliseconds after a synchronous prepare; any failure leaves 0, and finally
     * releases the player on every path.
     */
    public static int getAudioDuration(String path) {
        int duration = 0;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            duration = player.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            player.release();
        }
        Log.d("PubFunction", "getAudioDuration " + duration);
        return duration;
    }

    /**
     * Deletes each character in the class below from str and trims the result.
     */
    private static String removeSpecialChars(String str) {
        // 清除掉所有特殊字符
        String regEx = "[`~!@$%^&*()+=|{}':;',//[//].<>/?~\uff01@\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }
}
