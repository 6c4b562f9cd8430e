package com.calnetec.templegate;

import android.content.res.AssetManager;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Extracts the APK's assets to the resource path, reporting progress to BaseActivity, and joins
 * files that the APK holds in pieces.
 */
public class ResApkManager {

    private AssetManager am;
    private String path;
    private ArrayList<String> files = new ArrayList<String>();

    public ResApkManager(AssetManager am, String path) throws IOException {
        this.am = am;
        this.path = path;
        listFiles("");
    }

    private void listFiles(String p) throws IOException {
        for (String name : am.list(p)) {
            String pa = p.length() == 0 ? name : p + File.separator + name;
            try {
                am.open(pa).close();
                // game.prop is placed by BaseActivity.initRes
                if (!pa.endsWith("game.prop")) {
                    files.add(pa);
                }
            } catch (IOException e) {
                listFiles(pa);
            }
        }
    }

    public int getfileCount() {
        return files.size();
    }

    public void initRes() throws IOException {
        BaseActivity.progress = 0;
        for (String name : files) {
            saveDataToPath(am.open(name), name, path, false, true);
        }
    }

    /**
     * Joins the assets dir+name+piece number (of the given digits)+ext, pieces 0 to count-1, into
     * dir+name+ext in the resource path.
     */
    public static void saveResBigfile(String dir, String name, String ext, int count, int digits) throws IOException {
        AssetManager am = Bridge.main.getAssets();
        String path = Bridge.getResPath(BaseActivity.RES_PATH_NAME);
        for (int i = 0; i < count; i++) {
            InputStream is = am.open(dir + name + String.format("%0" + digits + "d", i) + ext);
            saveDataToPath(is, dir + name + ext, path, i > 0, false);
        }
    }

    /**
     * Writes the stream (none: an empty file) to path+name, appended or anew; a counted file
     * reports the files done to BaseActivity.progressHandler.
     */
    public static void saveDataToPath(InputStream is, String name, String path, boolean isAppend, boolean isCounted) throws IOException {
        File f = new File(path + name);
        Bridge.createPath(f);
        FileOutputStream fos = new FileOutputStream(f, isAppend);
        if (is != null) {
            byte buf[] = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            is.close();
        }
        fos.close();
        if (isCounted) {
            BaseActivity.progress++;
            Message msg = new Message();
            msg.what = BaseActivity.progress * 100 / BaseActivity.iFileCount;
            msg.obj = BaseActivity.progress;
            BaseActivity.progressHandler.sendMessage(msg);
        }
    }
}
