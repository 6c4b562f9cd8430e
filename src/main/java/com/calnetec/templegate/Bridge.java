/*
 * Static helpers that native code and the activities call for platform services: storage paths,
 * file reads and writes, simple key=value property files, device identifiers, network state, URL
 * and APK launching, and keyboard requests. Most methods need the static main or mainActive set
 * before use. Keyboard requests go as messages to main's handler. getResPath and
 * getExtendAvailaleSize share the cached defaultPath, so whichever sets it first decides the
 * resource directory that later calls get.
 */
package com.calnetec.templegate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Bridge {

    /**
     * Payload for the show-input message: the initial text plus the type and maxLen values passed
     * through to the handler.
     */
    public static class ShowTextStruct {

        public ShowTextStruct(String text, int type, int maxLen) {
            this.text = text;
            this.type = type;
            this.maxLen = maxLen;
        }
        public String text;
        public int type;
        public int maxLen;
    }
    /**
     * Gives access to the handler, the GL view, the package name and the files directory, and must
     * be assigned before those methods run.
     */
    public static BaseActivity main;
    /**
     * Used to start intents and to query the package manager.
     */
    public static Activity mainActive;

    /**
     * Recurses to the outermost missing ancestor first, so each mkdir finds its parent already
     * present; only ancestors of file are created, never file itself.
     */
    public static void createPath(File file) throws IOException {

        if (file != null && file.getParentFile() != null) {
            if (!file.getParentFile().exists() || !file.getParentFile().isDirectory()) {
                createPath(file.getParentFile());
                file.getParentFile().mkdir();
            }

        }
    }

    /**
     * Returns the cached defaultPath if one is set; otherwise it builds
     * Android/data/<package>/files on external storage and caches it with a trailing separator. It
     * returns null when storage is not mounted or an exception occurs.
     */
    public static String getResPath(String path) {
        System.out.println("------------------res path---------------");

        if (defaultPath != null) {
            return defaultPath;
        }
        String pkgName = main.getPackageName();

        String externalStorageState = Environment.getExternalStorageState();
        try {
            if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
                File SDFile = Environment.getExternalStorageDirectory();
                File myDataFile = new File(SDFile.getAbsolutePath() + File.separator + "Android"
                        + File.separator + "data" + File.separator + pkgName + File.separator + "files");
                createPath(myDataFile);
                System.out.println(myDataFile.getAbsolutePath());
                defaultPath = myDataFile.getAbsolutePath() + File.separator;
                return defaultPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the app's internal files directory, with the /data/data fallback only when the absolute
     * path is null, and always returns it with a trailing separator.
     */
    public static String getDataPath(Activity mainActive) {
        File SDFile = main.getFilesDir();
        File myFile = new File(SDFile.getAbsolutePath() + File.separator);
        if (myFile.getAbsolutePath() == null) {
            myFile = new File("/data/data/" + mainActive.getPackageName() + "/files/");
        }
        try {
            createPath(myFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println(myFile.getAbsolutePath());
        return myFile.getAbsolutePath() + File.separator;
    }

    /**
     * Posts message what=2 with arg1=1 and the text, type and limit to the main handler; any
     * exception, such as main being null, is swallowed.
     */
    public static void showInput(String text, int type, int maxLen) {
        try {
            System.out.println("---------show input-----------");
            System.out.println(text);
            Message msg = new Message();
            msg.what = 2;
            ShowTextStruct sts = new ShowTextStruct(text, type, maxLen);
            msg.obj = sts;
            msg.arg1 = 1;
            main.getHandler().sendMessage(msg);
            System.out.println("--------show input end--------");
        } catch (Exception e) {
        }
    }

    /**
     * Same message code as showInput, with arg1=0 telling the handler to hide the input.
     */
    public static void closeInput() {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 0;
        main.getHandler().sendMessage(msg);
    }

    public static void showMessage(String message) {
        main.getGLView().showMessage(message);
    }

    /**
     * Always returns an empty array whatever path is given.
     */
    public static byte[] loadRes(String path) {
        
        byte data[] = new byte[0];
        return data;

    }

    public static void openURL(String url) {
        System.out.println("Open URL in Java :" + url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mainActive.startActivity(browserIntent);
    }

    /**
     * Compares the archive's versionCode with the installed one; it is true only when the archive
     * is strictly newer, and false when the archive cannot be parsed.
     */
    private static boolean testVersion(String path) throws PackageManager.NameNotFoundException {
        boolean result = false;
        PackageManager pm = mainActive.getPackageManager();

        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            int newVersion = info.versionCode;
            int oldVersion = mainActive.getPackageManager().getPackageInfo(mainActive.getPackageName(), 0).versionCode;
            if (newVersion > oldVersion) {
                result = true;
            }

        }
        return result;
    }

    /**
     * The installer is launched only when testVersion reports a newer version, so an equal or
     * older APK is ignored.
     */
    public static void updateAPK(String path) {
        System.out.println("UPDATE APK in Java :" + path);
        try {
            if (testVersion(path)) {
                installAPK(path);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.getLogger(Bridge.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public static void installAPK(String apk_path) {
        System.out.println("install APK in Java :" + apk_path);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apk_path), "application/vnd.android.package-archive");
        mainActive.startActivity(i);
    }

    public static String getPlatform() {
        // Joined with a pipe, giving for example a model string followed by "|" and the release
        // number.
        return Build.MODEL + "|" + Build.VERSION.RELEASE;
    }

    public static String getUID(Activity main) {
        // Each Build field adds one digit, the last digit of its length; a 12-character field, for
        // example, adds '2'.
        String m_szDevIDShort = "35"
                + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
                + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                + (Build.USER.length() % 10); //13 digits

        String m_szAndroidID = Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The digits are followed by the ANDROID_ID, and the whole string is hashed with MD5.
        String m_szLongID = m_szDevIDShort + m_szAndroidID;
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
        byte p_md5Data[] = m.digest();

        String m_szUniqueID = new String();
        // Each digest byte is masked to 0..255 and written as two hex digits, giving 32
        // characters; byte 0x0A gives b=10, which is padded to "0a" and upper-cased to "0A".
        for (int i = 0; i < p_md5Data.length; i++) {
            int b = (0xFF & p_md5Data[i]);
            // if it is a single digit, make sure it have 0 in front (proper padding)
            if (b <= 0xF) {
                m_szUniqueID += "0";
            }
            // add number to string
            m_szUniqueID += Integer.toHexString(b);
        }
        return m_szUniqueID.toUpperCase();
    }

    /**
     * Returns the Wi-Fi MAC without colons, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". When
     * that is null or empty it returns the telephony device ID instead. If an exception is thrown
     * it returns whatever value had been reached, starting from "".
     */
    public static String getLocalMacAddress(Activity main) {
        String ss = "";
        try {
            WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            ss = info.getMacAddress();
            if (ss != null) {
                ss = ss.replace(":", "");
            } else {
                ss = "";
            }
            if (ss.length() == 0) {
                TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
                ss = tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ss;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    /**
     * Sizes the buffer from available() and loops because a single read may return fewer bytes. It
     * returns null if end of file comes before the buffer is full, or on an IOException.
     */
    public static byte[] readFromFile(String file) {
        System.out.println("read file:" + file);
        byte res[] = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            res = new byte[fis.available()];
            int index = 0;
            while (index < res.length) {
                int len = fis.read(res, index, res.length - index);
                if (len < 0) {
                    return null;
                }
                index += len;
            }
            fis.close();
            return res;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Null data produces an empty file. Missing parent directories are created first and existing
     * content is overwritten; IO errors are only printed.
     */
    public static void writeToFile(String path, byte[] data) {
        if (data == null) {
            data = new byte[0];
        }

        try {
            File f = new File(path);
            createPath(f);
            if (!f.exists()) {
                f.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(data);
            fos.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing or unreadable file gives null data, so prop is left unchanged apart from a console
     * message.
     */
    public static void loadProperties(String name, HashMap<String, String> prop) {
        byte data[] = readFromFile(name);
        loadProperties(data, prop);

    }

    /**
     * Splits the bytes into lines and stores each line in prop as a key and value split at its
     * first '='.
     */
    public static void loadProperties(byte[] data, HashMap<String, String> prop) {
        if (data != null) {
            ArrayList<StringBuilder> sts = new ArrayList<StringBuilder>();
            StringBuilder sttmp = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                char c = (char) (data[i] & 0xFF);
                // A CR ends the line and the following byte is skipped, so a CRLF pair yields one
                // line rather than an extra empty one.
                if (data[i] == '\r') {
                    i++;
                    sts.add(sttmp);
                    sttmp = new StringBuilder();

                } else if (data[i] == '\n') {
                    sts.add(sttmp);
                    sttmp = new StringBuilder();
                } else {
                    sttmp.append(c);
                }
            }
            // Keeps a last line that has no line terminator.
            if (sttmp.length() != 0) {
                sts.add(sttmp);
            }
            int size = sts.size();
            for (int i = 0; i < size; i++) {
                // Each byte was stored as a char from 0 to 255, so ISO-8859-1 turns the line back
                // into its original bytes, which are then decoded with the default charset;
                // multi-byte UTF-8 values survive when that charset is UTF-8.
                String st = new String(sts.get(i).toString().getBytes(StandardCharsets.ISO_8859_1));
                String name = "";
                String value = "";
                boolean isName = true;
                int size1 = st.length();
                // Only the first '=' separates the parts, so "a=b=c" gives key "a" and value
                // "b=c". A line without '=' becomes a key with value "", and an empty line stores
                // key "".
                for (int j = 0; j < size1; j++) {
                    char c = st.charAt(j);
                    if (isName) {
                        if (c == '=') {
                            isName = false;
                        } else {
                            name += c;
                        }
                    } else {
                        value += c;
                    }
                }
                // A repeated key keeps the value from its last line.
                prop.put(name, value);
            }
        } else {
            System.out.println("res File not found!");
        }

    }

    /**
     * Writes each entry as key=value followed by CRLF in HashMap iteration order, which is
     * unspecified. It always returns true because writeToFile reports errors only by printing
     * them.
     */
    public static boolean saveProperties(String name, HashMap<String, String> prop) {
        Set<Map.Entry<String, String>> entries = prop.entrySet();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> en : entries) {
            text.append(en.getKey());
            text.append('=');
            text.append(en.getValue());
            text.append("\r\n");
        }
        writeToFile(name, text.toString().getBytes());
        return true;



    }

    public static String getExternalStorageDirectory() {
        // Accepted only when the environment variable holds an absolute path; otherwise the result
        // is null.
        String path = System.getenv("SECONDARY_STORAGE");
        if (path == null || !path.startsWith("/")) {
            path = null;
        }
        return path;
    }
    /**
     * Cache shared by getResPath and getExtendAvailaleSize; once set, getResPath returns it
     * unchanged.
     */
    public static String defaultPath;
    /**
     * Set to true once getExtendAvailaleSize has switched defaultPath to secondary storage.
     */
    public static boolean isexten = false;

    public static long getExtendAvailaleSize() {
        String fileString = getExternalStorageDirectory();
        if (fileString == null || fileString.equals("")) {
            return 0;
        } else {
            File path = new File(fileString);
            if (path != null) {
                isexten = true;
                // Overwrites any cached path, so later getResPath calls return
                // <secondary>/templegate/<RES_PATH_NAME>/.
                defaultPath = fileString + File.separator + "templegate" + File.separator + BaseActivity.RES_PATH_NAME + File.separator;
                File myFile = new File(defaultPath);
                if (!myFile.exists()) {
                    try {
                        createPath(myFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Free space in whole megabytes; for example, 262144 free blocks of 4096 bytes give
            // 1073741824 bytes, which is 1024.
            return availableBlocks * blockSize / 1024 / 1024;
        }

    }

    /**
     * Same megabyte calculation as getExtendAvailaleSize, applied to primary external storage.
     */
    public static long getAvailaleSize() {
        File path = Environment.getExternalStorageDirectory(); //取得SD卡文件路径
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize / 1024 / 1024;
    }
}
