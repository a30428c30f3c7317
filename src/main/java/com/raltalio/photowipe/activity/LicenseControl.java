/*
 * Decides whether the app may start, from a device allow-list or from codes saved in the
 * "NewsPrefs" shared preferences. Review codes are checked offline: each seed string is joined
 * with two fixed masks and MD5-hashed, and the hex tail from index 24 is compared with the user's
 * entry; a match yields a fixed expiry time in epoch milliseconds. Promo codes are checked online:
 * the server's XML reply is validated through TouchRetouchLib, and the generated value and the
 * reply are stored. The Is...Correct methods write the preferences that CanStartApp and
 * IsReviewCodeEntered read on later launches.
 */
package com.raltalio.photowipe.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.advasoft.touchretouch.TouchRetouchLib;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class LicenseControl {
    /**
     * Returned unchanged by IsReviewVersion.
     */
    private static final boolean IS_REVIEW_VERSION = false;
    /**
     * Expiry instants as epoch-millisecond strings, parsed with Long.parseLong in CheckReviewCode;
     * every review code maps to one of these two values.
     */
    private static String JULY_LIMIT = "1309467600000";
    private static String JUNE_LIMIT = "1308085200000";
    /**
     * Compared with Settings.Secure.ANDROID_ID by CheckDeviceId, after both sides are trimmed.
     */
    private static final String[] ALLOWED_DEVICE_IDS = {"c08a23085f06bb5a"};

    /**
     * Seeds, not the codes users type: the accepted code is the hex MD5 tail of each seed plus the
     * masks, as built in CheckReviewCode.
     */
    private static final String[] REVIEW_CODES_JULY = {
            "July1",
            "July2",
            "July3",
            "July4",
            "July5",
            "July6",
            "July7",
            "July8",
            "July9",
            "July10",
    };

    /**
     * Scanned before the July list, so a code that matched in both lists would get JUNE_LIMIT.
     */
    private static final String[] REVIEW_CODES_JUNE = {
            "June1",
            "June2",
            "June3",
            "June4",
            "June5",
            "June6",
            "June7",
            "June8",
            "June9",
            "June10",
            "June11",
            "June12",
            "June13",
            "June14"
    };

    public static boolean IsReviewVersion() {
        return IS_REVIEW_VERSION;
    }

    /**
     * True only when this device's ANDROID_ID matches an entry of ALLOWED_DEVICE_IDS.
     */
    public static boolean CanStartAppOnThisIf(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (CheckDeviceId(deviceId)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Promo values are checked first, then the stored review code's expiry. Stored values are
     * strings; the "0" defaults parse to 0 for a fresh install.
     */
    public static boolean CanStartApp(Context context) {
        long curTime = System.currentTimeMillis();

        SharedPreferences pref = context.getSharedPreferences("NewsPrefs", 0); // 0 - for private mode

        //Proverka za promo kod
        if (TouchRetouchLib.CheckReviewCode(Integer.parseInt(pref.getString("pref_value1", "0")), Integer.parseInt(pref.getString("pref_value2", "0")))) {
            // An accepted promo pair skips the review-code expiry check entirely.
            return true;
        }

        //Proverka za review code
        long limitDate = CheckReviewCode(pref.getString("pref_review_code", "0"));
        SystemOperations.ShowLog("Wipeout", "limitDate = " + limitDate + " curTime = " + curTime);
        // A limit exactly equal to the current time passes here.
        if ((limitDate - curTime) < 0) {
            SystemOperations.ShowLog("Wipeout", "limitDate-curTime < 0");
            return false;
        } else {
            SystemOperations.ShowLog("Wipeout", "limitDate-curTime > 0");
            return true;
        }
    }

    /**
     * Linear scan that logs both IDs on each pass; the comparison itself is delegated to
     * TouchRetouchLib.compare. An empty list gives false.
     */
    private static boolean CheckDeviceId(String deviceId) {
        for (int i = 0; i < ALLOWED_DEVICE_IDS.length; i++) {
            SystemOperations.ShowLog("touchretouch1", "deviceId = " + deviceId);
            SystemOperations.ShowLog("touchretouch1", "adevceId = " + ALLOWED_DEVICE_IDS[i]);
            if (TouchRetouchLib.compare(deviceId.trim(), ALLOWED_DEVICE_IDS[i].trim())) {
                SystemOperations.ShowLog("touchretouch1", "return true");
                return true;
            }
        }

        return false;
    }

    /**
     * Only a code whose limit is still in the future is saved as "pref_review_code"; CanStartApp
     * re-checks that limit on every launch, so a saved code stops working once its limit passes.
     */
    public static boolean IsReviewCodeCorrect(CharSequence code, Context context) {
        long limitDate = CheckReviewCode(code.toString().trim());
        SystemOperations.ShowLog("Wipeout", "limitDate = " + limitDate);

        if (limitDate <= System.currentTimeMillis()) {
            return false;
        } else {
            SystemOperations.ShowLog("Wipeout", "Review Code is correct!!!");
            // We need an Editor object to make preference changes.
            SharedPreferences settings = context.getSharedPreferences("NewsPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("pref_review_code", code.toString().trim());
            // commit writes synchronously, so the code is on disk before true is returned.
            editor.commit();

            return true;
        }
    }

    /**
     * Parses the whole response into a DOM. The stream is closed in finally even when parsing
     * throws, and connection and parse errors go to the caller.
     */
    public static Document getDocument(String aurl) throws MalformedURLException, IOException, Exception {
        URL url = new URL(aurl);
        URLConnection connection = url.openConnection();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // the response comes from the network, so no DTDs or entity expansion
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // not every parser knows this feature
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder builder = dbf.newDocumentBuilder();

        InputStream response = null;
        try {
            response = connection.getInputStream();
            return builder.parse(response);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Generates value1, sends it with the URL-encoded code and the ANDROID_ID, reads the first
     * result element as an int and validates it with CompareValues. On success value1 and result
     * are saved as "pref_value1" and "pref_value2", which CanStartApp later passes to
     * TouchRetouchLib.CheckReviewCode.
     */
    public static boolean IsPromoCodeCorrect(CharSequence code, Context context) throws MalformedURLException, IOException, Exception {

        int value1 = TouchRetouchLib.GenValue1();

        SystemOperations.ShowLog("Wipeout", "value2 = " + value1);

        // Only the user's code is URL-encoded; value1 is a number and the ANDROID_ID is appended
        // as is.
        String urlString = "http://codes.example/promo_codes.php?value1=" + URLEncoder.encode(String.valueOf(code), "UTF-8") + "&value2=" + value1 + "&value3=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        Document doc = getDocument(urlString);

        // Needs at least one result element whose first child is text holding a decimal integer; a
        // missing element or non-numeric text throws out of this method.
        int result = Integer.parseInt(doc.getElementsByTagName("result").item(0).getFirstChild().getNodeValue());
        SystemOperations.ShowLog("Wipeout", "result get from Dana = " + result);

        if (TouchRetouchLib.CompareValues(result)) {
            SystemOperations.ShowLog("Wipeout", "Review Code is correct!!!");
            SharedPreferences settings = context.getSharedPreferences("NewsPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("pref_value1", new Integer(value1).toString());
            editor.putString("pref_value2", new Integer(result).toString());
            // A failed commit is only logged, and true is still returned, so the code may not be
            // stored for the next launch.
            if (!editor.commit()) {
                SystemOperations.ShowLog("Wipeout", "can't commit!");
            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * Returns the expiry of the first seed whose hashed tail equals the code, or 0. The masks and
     * the substring offset define every valid code, so changing any of them changes all codes.
     */
    private static long CheckReviewCode(String code) {
        String md5Mask = "advasoft";
        String mask1 = "Wipeout";

        for (int i = 0; i < REVIEW_CODES_JUNE.length; i++) {
            if (TouchRetouchLib.compare(code, LicenseControl.md5(REVIEW_CODES_JUNE[i] + md5Mask + mask1).substring(24))) {
                return Long.parseLong(JUNE_LIMIT);
            }
        }

        for (String reviewCode : REVIEW_CODES_JULY) {
            if (TouchRetouchLib.compare(code, LicenseControl.md5(reviewCode + md5Mask + mask1).substring(24))) {
                return Long.parseLong(JULY_LIMIT);
            }
        }

        // 0 means no match; callers compare it with the current time, so it always counts as
        // expired.
        return 0;
    }

    /**
     * Looks only at "pref_value1", which IsPromoCodeCorrect writes; a review code saved by
     * IsReviewCodeCorrect does not make this true.
     */
    public static boolean IsReviewCodeEntered(Context context) {
        SharedPreferences pref = context.getSharedPreferences("NewsPrefs", 0); // 0 - for private mode

        if ("0".equals(pref.getString("pref_value1", "0"))) {
            SystemOperations.ShowLog("Wipeout", "reviewCode == 0!");
            return false;
        } else {
            SystemOperations.ShowLog("Wipeout", "Code is already entered!");
            return true;
        }
    }

    /**
     * Hex is built without zero padding: each byte goes through Integer.toHexString(0xFF & b), so
     * bytes 0x0A, 0xFF give "aff", not "0aff", and the string can be shorter than 32 characters.
     * s.getBytes uses the platform default charset.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest)
                hexString.append(Integer.toHexString(0xFF & aMessageDigest));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }
}
