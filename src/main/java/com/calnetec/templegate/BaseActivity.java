/*
 * Sets up a native game engine inside an Android activity. It unpacks game resources from the APK
 * assets to external storage, rebuilds and loads the native library, and hosts a GL surface with a
 * text field and button laid over it for text entry. initBase builds the layout and starts a
 * worker thread that extracts resources and loads the library. That thread then posts back to
 * mHandler, which checks for the font file and shows the layout. The initOk flag is set only after
 * the library loads, and it gates every native pause, resume, key and stick call; mHandler shows,
 * hides and moves the text field, and the static progressHandler drives the first-run progress
 * dialog pd.
 */
package com.calnetec.templegate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daldavan.tgusa.MainActivity;
import com.daldavan.tgusa.msgpush;
import com.daldavan.util.IabHelper;
import com.daldavan.util.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseActivity extends Activity{

    
    public DemoGLSurfaceView mGLView;
    /**
     * Request code kept for in-app billing; nothing in this class reads it.
     */
    protected static final int RC_REQUEST = 10001;
    public EditText editText;
    public Button button;
    public Handler mHandler;
    /**
     * Set when the show branch of mHandler reveals the text field; the show branch does nothing
     * while it is already true.
     */
    public static boolean isShowInput = false;
    /**
     * Fixed pixel width of the overlaid text field; changeTextInput uses it to centre the field
     * and to place the button at its right edge.
     */
    private static final int TEXT_WIDTH = 620;
    /**
     * Static handle on the current activity, set in onCreate, so that initRes can post the
     * progress dialog onto the UI thread from the worker thread.
     */
    static BaseActivity mBaseActivity = null; 
    /**
     * Extraction progress dialog, created on the UI thread in initRes and dismissed by
     * progressHandler once the reported count reaches iFileCount.
     */
    protected static ProgressDialog pd; 
    /**
     * Screen wake lock. A new one is acquired in each onResume and released in onPause.
     */
    PowerManager.WakeLock wl;
    /**
     * Written only by the worker thread in initBase, after System.load and uploadNativeString
     * succeed; until then every native call gated on it is skipped.
     */
    private boolean initOk = false;
    /**
     * Last stick positions given to onRockerChanged; rx and ry are sent together on each
     * right-stick change.
     */
    int lx,ly,rx,ry; 
    public static int w,h;
    public static boolean isCanReload = false;

    /**
     * Number of resource files ResApkManager reports for the assets, stored by initRes as the
     * target count for progressHandler.
     */
    static int iFileCount = 0;
    static int progress = 0;
    static final int DOWN_FINISH = 0;
    static final int DOWN = 1;

    // Updates the extraction progress dialog; msg.obj is the number of files done
    static Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The count must be an Integer in msg.obj and the percentage goes in msg.what; a
            // missing obj would throw during unboxing.
            int count = (Integer) msg.obj;
            int iprogress = msg.what;
            // Reaching the target count ends extraction: the dialog closes and isGameFir is
            // cleared, so isFirstRun can fall back to this preference on the next launch.
            if (count >= iFileCount) {
                pd.dismiss();
                SharedPreferences sharedPreferences = MainActivity.main.getSharedPreferences("share",
                        Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isGameFir", false);
                editor.commit();
            } else {
                pd.setProgress(iprogress);
            }
        }

    };

    public Handler getHandler() {
        return mHandler;
    }
    public Handler mHandlerDialog = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only what == 0 does anything: it opens the confirm dialog; all other codes are
            // ignored.
            switch (msg.what) {
            case 0:
                dialog();
                break;
            }
        }

    };

    public Handler getHandlerDialog() {
        return mHandlerDialog;
    }

    public DemoGLSurfaceView getGLView() {
        return mGLView;
    }

    /**
     * Builds the confirm dialog from engine word-table entries 29 to 32. The positive button sets
     * the renderer's isFinish flag; the negative button only closes the dialog.
     */
    public void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(DemoRenderer
                .nativeGetWord(29));
        builder.setTitle(DemoRenderer.nativeGetWord(30));
        builder.setPositiveButton(DemoRenderer.nativeGetWord(31),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mGLView.mRenderer.isFinish = true;
                    }
                });
        builder.setNegativeButton(
                DemoRenderer.nativeGetWord(32),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    
    /**
     * Asks whether to repair after the launch counter in user.prop has reached its limit.
     * Confirming deletes the top-level files of the resource folder and its fonts and maps
     * subfolders, then sets isFinish; either button then shows the layout, posted through
     * mHandler.
     */
    public void dialogRepair(String message,final String dirPath,final AbsoluteLayout layout )
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearPath(dirPath);
                clearPath(dirPath+File.separator+"fonts");
                clearPath(dirPath+File.separator+"maps");
                dialog.dismiss();
                mGLView.mRenderer.isFinish = true;
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        setContentView(layout);         
                    }});
            }   
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        setContentView(layout);         
                    }});
            }   
        });
        builder.create().show();
    }
    
    /**
     * Linear scan over the running services, comparing their full class names; initBase uses it so
     * the msgpush service is started only when it is not already running.
     */
    private boolean isServiceRunning(String className) {
        ActivityManager activityManager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList 
                = activityManager.getRunningServices(Integer.MAX_VALUE);
        boolean isRunning = false;
        for (int i = 0; i < serviceList.size(); i++) {
            if (className.equals(
                    serviceList.get(i).service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    @Override
    public void onCreate(Bundle icicle) {
        System.out.println("--------------onCreate-----------");
        super.onCreate(icicle);
        // Publishes this activity through static Bridge fields, so code outside the activity can
        // reach it before initBase runs.
        Bridge.main = this;
        Bridge.mainActive = this;
        mBaseActivity=this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public void onGooglePayProductPurchased(String sku)
    {
        
    }
    
    public IabHelper mIapHelper=null;
    /**
     * Reads the purchase payload but ignores it, so every purchase passes this check.
     */
    protected boolean verifyDeveloperPayload(Purchase purchase) {
        purchase.getDeveloperPayload();
        return true;
    }
    /**
     * Folder name under which Bridge.getResPath places resources; the same value is passed to the
     * engine as the "path" native string.
     */
    public static String RES_PATH_NAME = "templegate";

    /**
     * Returns false only when the library file is still missing after reassembly. Otherwise it
     * copies the file into the app's data path, which is where initBase later calls System.load on
     * it.
     */
    public boolean saveLibrary() throws IOException {
        String path = Bridge.getResPath(RES_PATH_NAME) + "libs" + File.separator
                + "libtemplegatecpp.so";
        File f = new File(path);
        InputStream is = null;
        String dp = Bridge.getDataPath(this);
        // When the library is missing from the resource folder, it is rebuilt from its pieces
        // under the "libs" asset folder; the number of entries in that folder is passed as the
        // piece count.
        if (!f.exists()) {
            String pieces[] = getAssets().list("libs");
            ResApkManager.saveResBigfile("libs" + File.separator, "libtemplegatecpp", ".so", pieces.length, 3);
            if (!f.exists()) {
                return false;
            } else {
                is = new FileInputStream(f);
            }
        } else {
            is = new FileInputStream(f);
        }
        ResApkManager.saveDataToPath(null, "libtemplegatecpp.so", dp, false, false);
        ResApkManager.saveDataToPath(is, "libtemplegatecpp.so", dp, false, false);
        return true;
    }
  
    public void initBase(NativeMessageHandler messageHandler)
    {
        // The surface view is created first, because the engine strings set below and the layout
        // built later both go through it.
        mGLView = new DemoGLSurfaceView(this,messageHandler);
                
        // These strings are set before the library is loaded and are pushed to the engine by
        // uploadNativeString only after System.load succeeds; any exception here is swallowed, so
        // start-up goes on without them.
        try {
            DemoGLSurfaceView.setNativeString("log", "false");
            DemoGLSurfaceView.setNativeString("macAddress", Bridge.getLocalMacAddress(this));
            DemoGLSurfaceView.setNativeString("platform", Bridge.getPlatform());
            DemoGLSurfaceView.setNativeString("uid", Bridge.getUID(this));
            String v = "false";
            if(Bridge.isWifiConnected(this)){
                v = "true";
            }
            DemoGLSurfaceView.setNativeString("wifi", v);
            DemoGLSurfaceView.setNativeString("path", RES_PATH_NAME);
            batteryLevel();
        } catch (Exception e) {
        }
        
        if (!isServiceRunning(msgpush.class.getName())) {
            Intent intent = new Intent();
            intent.setClass(BaseActivity.this, msgpush.class);
            startService(intent);
            System.out.println("---------------start service----------------");
        } else {
            System.out.println("---------------service is running----------------");

        }
        // Must be created before the worker thread starts, because that thread posts its result to
        // this handler. what 1 repositions the input overlay for a new surface size; what 2 hides
        // the overlay when arg1 is 0 and shows it otherwise.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 1:
                            changeTextInput(msg.arg1, msg.arg2);
                            break;
                        case 2:
                            if (msg.arg1 == 0) {

                                // Hiding closes the soft keyboard, hides the field and button,
                                // passes the typed text to the engine through AInputConnection,
                                // and returns focus to the GL view so key events go to onKeyDown
                                // again.
                                if (MainActivity.isShowInput) {
                                    MainActivity.isShowInput = false;
                                    InputMethodManager imm = (InputMethodManager) getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(
                                            editText.getWindowToken(), 0);
                                    editText.setVisibility(View.INVISIBLE);
                                    button.setVisibility(View.INVISIBLE);
                                    AInputConnection.nativeSetInputString(editText
                                            .getText().toString());
                                    mGLView.requestFocus();
                                }
                            } else {
                                if (!isShowInput) {
                                    isShowInput = true;
                                    editText.setVisibility(View.VISIBLE);
                                    // The show request carries a Bridge.ShowTextStruct giving the
                                    // starting text, keyboard type and maximum length.
                                    Bridge.ShowTextStruct sts = (Bridge.ShowTextStruct) msg.obj;
                                    System.out
                                            .println("-------------showInput---------------"
                                                    + sts.text);
                                    // Types 0 and 1 give plain text, 2 numbers, 3 a URI and 4 an
                                    // email address; any other type keeps the previous input type.
                                    switch (sts.type) {
                                        case 0:
                                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                            break;
                                        case 1:
                                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                            break;
                                        case 2:
                                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                            break;
                                        case 3:
                                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                                            break;
                                        case 4:
                                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                            break;
                                    }
                                    // The length filter cuts the text to sts.maxLen, including the
                                    // starting text set on the next line.
                                    editText.setFilters(new InputFilter[] {
                                            new InputFilter.LengthFilter(
                                                    sts.maxLen)
                                        });
                                    editText.setText(sts.text);
                                    editText.requestFocus();
                                    button.setText(DemoRenderer
                                            .nativeGetWord(31));
                                    button.setVisibility(View.VISIBLE);
                                    InputMethodManager imm = (InputMethodManager) getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    // Toggles the soft keyboard on for the focused field, since
                                    // setting focus alone does not open it.
                                    imm.toggleSoftInput(0,
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                    imm.showSoftInputFromInputMethod(
                                            editText.getWindowToken(), 0);
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };
        mGLView.setFocusable(true);
        mGLView.setFocusableInTouchMode(true);
        editText = new EditText(this, null, android.R.attr.editTextStyle);
        button = new Button(this, null, android.R.attr.buttonStyle);
        button.setText("确定");
        // The button routes through Bridge.closeInput rather than hiding the overlay directly.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bridge.closeInput();
            }
        });

        button.setVisibility(View.INVISIBLE);
        // AbsoluteLayout places the field and button by their x and y parameters, which
        // changeTextInput sets; the GL view is added first so the other two draw on top of it.
        AbsoluteLayout layout = new AbsoluteLayout(this);
        layout.addView(mGLView);
        layout.addView(editText);
        layout.addView(button);
        editText.setText("");
        editText.setMinWidth(TEXT_WIDTH);
        editText.setMaxWidth(TEXT_WIDTH);
        editText.setWidth(TEXT_WIDTH);

        editText.setVisibility(View.INVISIBLE);

        // Enter sends the same hide message as the button, so the text reaches the engine;
        // returning false lets the key event continue to other handlers.
        editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                System.out.println("----------key---------");
                System.out.println(event);
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.arg1 = 0;
                        mHandler.sendMessage(msg);
                    }
                }
                return false;
            }
        });

        // Both Done and Next on the soft keyboard end input the same way Enter does. Returning
        // true consumes every editor action, including the ones that are ignored.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId,
                    KeyEvent key) {
                System.out.println("tv = " + tv + " int = " + actionId
                        + " key = " + key);
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = 0;
                    mHandler.sendMessage(msg);
                }
                return true;
            }
        });
        // Labelled block: each break start skips the rest of the setup, leaving only the exit
        // dialog on screen.
        start: {
            if (!checkSDCard()) {
                showMessageAndExit("SD卡检测失败，请检查SD卡是否加载");
                break start;
            }
            long size = Bridge.getAvailaleSize();
            // Low free space stops start-up only when the extended storage is also low and
            // resources must still be extracted; on later runs the game starts anyway, and any
            // exception from the check is ignored.
            if (size < 300) {
                try {
                    if (Bridge.getExtendAvailaleSize() < 300) {
                        if(isFirstRun()) {
                            showMessageAndExit("SD卡剩余空间不足300m，当前剩余空间："
                                    + size + "m");
                            break start;
                        }
                    }
                } catch (Exception e) {

                }
            }

            // Hook for subclasses to add views to the layout before it is shown; empty here.
            onPrepareExtraUI(layout);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {  
                        // Order matters: resources first, then the library copy, then System.load,
                        // and only then the native strings and initOk. Any exception along the way
                        // deletes the extracted top-level files, so the next launch re-extracts
                        // them.
                        initRes();
                        String dp = Bridge.getDataPath(BaseActivity.this);
                        try {
                            if (!saveLibrary()) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showMessageAndExit("库加载失败");
                                    }
                                });
                                return;
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(BaseActivity.class.getName()).log(Level.SEVERE, null, ex);
                            throw ex;
                        }
 
                        System.load(dp+"libtemplegatecpp.so");
       
                        DemoGLSurfaceView.uploadNativeString();
                        initOk = true;
                        System.out.println("init res ok");
                    }catch (Exception ex) {
                        Logger.getLogger(MainActivity.class.getName())
                                .log(Level.SEVERE, null, ex);
                        String path = Bridge.getResPath(RES_PATH_NAME);
                        clearPath(path);
                        clearPath(path+File.separator+"fonts");
                        clearPath(path+File.separator+"maps");
                       System.out.println("init res error");              
                    }
                    System.out.println("run check res");
                    // Runs on the UI thread after the worker finishes, whether or not it
                    // succeeded. A missing font file means extraction failed, so the folders are
                    // cleared and the app exits.
                    mHandler.post(new Runnable() {
                        public void run() {
                            String path = Bridge.getResPath(RES_PATH_NAME);
                            if (!checkOK()) {
                                clearPath(path);
                                clearPath(path+File.separator+"fonts");
                                clearPath(path+File.separator+"maps");
                                showMessageAndExit("资源准备异常，请确保sd卡剩余空间大于300m，如果系统版本低于2.3，请安装下载器版本或者联系客服");
                                return;
                            }
                            System.out.println("setContentView(fll)");
                            // initmask in user.prop counts launches that reached this point. A
                            // missing entry is stored as 1, otherwise the stored value plus one;
                            // for example 5 becomes 6. The repair prompt appears only when the
                            // stored value is already Integer.MAX_VALUE.
                            HashMap<String, String> up = new HashMap<String, String>();
                            String uppath = path+"user.prop";
                            Bridge.loadProperties(uppath, up);
                            String mask=up.get("initmask");
                            int count=1;
                            boolean isCheckErr=false;
                            if(mask==null) {

                            } else {
                                count=Integer.parseInt(mask);
                                if(count>(Integer.MAX_VALUE-1)) {
                                    isCheckErr=true;
                                }
                                count++;
                            }
                            up.put("initmask", count+"");
                            Bridge.saveProperties(uppath,up);
                            if(!isCheckErr)
                                setContentView(layout);
                            else {
                                dialogRepair( "程序发现多次启动异常，是否进行了修复操作" , path , layout);
                            }

                        }
                    });
                }
            });

            t.start();
            // Makes the hardware volume keys adjust the music stream while this activity is in
            // front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }


    /**
     * Depth-first walk that adds every regular file under path, including files in nested folders,
     * to fileList.
     */
    private static void getFiles(ArrayList<File> fileList, String path) {
        File[] allFiles = new File(path).listFiles();
        for (int i = 0; i < allFiles.length; ++i) {
            File file = allFiles[i];
            if (file.isFile()) {
                fileList.add(file);
            } else if (file.isDirectory()) {
                getFiles(fileList, file.getAbsolutePath());
            }
        }
    }
    
    /**
     * Recursively deletes every file under path except those named user.prop or game.prop, which
     * keeps saved settings and the game property file. The result is the outcome of the last
     * delete tried, so it is false when nothing was deleted.
     */
    public static boolean clearDir(String path) {
        boolean success = false;
        try {
            ArrayList<File> files = new ArrayList<File>();
            getFiles(files, path);
            for (int i = 0; i < files.size(); i++) {
                File nextFile = files.get(i);
                String filename = nextFile.getName();
                if (filename.equals("user.prop") || filename.equals("game.prop")) {

                } else {
                    success = nextFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Deletes only the files directly inside path and leaves subfolders untouched, which is why
     * callers clear fonts and maps separately. A missing path or a plain file is ignored.
     */
    public static void clearPath(String path) {
        File f = new File(path);
        if (f.exists()) {
            if (!f.isDirectory()) {
                return;
            }

        } else {
            return;
        }
        File fs[] = f.listFiles();
        for (int i = 0; i < fs.length; i++) {
            if (!fs[i].isDirectory()) {
                fs[i].delete();
            }
        }
    }

    /**
     * Cancel listener that turns a dialog cancel into a Back key press on the given activity;
     * onKeyDown here accepts the null event this passes.
     */
    public static class AlixOnCancelListener implements
            DialogInterface.OnCancelListener {
        Activity mcontext;

        public AlixOnCancelListener(Activity context) {
            mcontext = context;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        	mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

    /**
     * Shows a message whose only button ends the whole process with System.exit(0); used for every
     * fatal start-up error in this class.
     */
    public void showMessageAndExit(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit(0);
            }
        });

        builder.create().show();
    }

    /**
     * Centres the field horizontally at the top and puts the button at its right edge. For
     * example, a width of 1280 gives a field x of (1280 - 620) / 2 = 330 and a button x of 640 +
     * 310 = 950, which is exactly 330 + 620.
     */
    public void changeTextInput(int width, int height) {

        AbsoluteLayout.LayoutParams el = (AbsoluteLayout.LayoutParams) editText
                .getLayoutParams();
        el.x = (width - TEXT_WIDTH) / 2;
        el.y = 0;
        editText.setLayoutParams(el);
        AbsoluteLayout.LayoutParams bel = (AbsoluteLayout.LayoutParams) button
                .getLayoutParams();
        bel.x = width / 2 + TEXT_WIDTH / 2;
        bel.y = 0;
        button.setLayoutParams(bel);
    }

    /**
     * The card counts as present exactly when Bridge can give a resource path.
     */
    private boolean checkSDCard() {
        String path = Bridge.getResPath(RES_PATH_NAME);
        if (path == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Extraction is needed when words.txt is missing, or when the version on the card is older
     * than the one packed in the APK. Otherwise the isGameFir preference decides, and it defaults
     * to true until progressHandler clears it.
     */
    private boolean isFirstRun() {
        String path = Bridge.getResPath(RES_PATH_NAME);
        File f = new File(path + File.separator + "words.txt");

        boolean isFir = true;
        if (f.exists()) {
            String sdpath = Bridge.getResPath(MainActivity.RES_PATH_NAME)
                    + "download.prop";
            HashMap<String, String> prop = new HashMap<String, String>();
            Bridge.loadProperties(sdpath, prop);
            String version = prop.get("curVersion");
            int sdNum = getVersionNum(version);
            int apkNum = getVersionNum(getAPKResVersion());
            if (sdNum < apkNum) {
                isFir = true;
            } else {
                isFir = getSharedPreferences("share",
                        Activity.MODE_PRIVATE).getBoolean("isGameFir", true);
            }
        }
        return isFir;

    }

    /**
     * Copies the download0.prop asset to downloadtemp.prop in the resource folder and reads
     * curVersion from it. It returns "0.0.0" when the asset, the copy or the key is missing.
     */
    private String getAPKResVersion() {
        String path = Bridge.getResPath(RES_PATH_NAME);
        AssetManager am = getAssets();
        try {
            InputStream is = am.open("download0.prop");
            if (is != null) {
                ResApkManager.saveDataToPath(is, "downloadtemp.prop",
                        path + File.separator, false, false);
                String sdpath = path + "downloadtemp.prop";
                HashMap<String, String> prop = new HashMap<String, String>();
                Bridge.loadProperties(sdpath, prop);
                String s = prop.get("curVersion");
                if (s != null) {
                    return s;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0.0.0";
    }
    
    /**
     * Packs "a.b.c" as a*100000000 + b*10000 + c, so "1.2.3" gives 100020003. Null, a version
     * without exactly three parts, or a part that is not a number gives 0.
     */
    private int getVersionNum(String version) {
        if (version != null) {
            String[] sts = version.split("\\.");
            try {
                if (sts.length == 3) {
                    return Integer.parseInt(sts[0]) * 100000000
                            + Integer.parseInt(sts[1]) * 10000
                            + Integer.parseInt(sts[2]);
                }
            } catch (Exception e) {
            }
        }
        return 0;
    }
    /**
     * Resource preparation counts as successful when the font file is in the fonts folder.
     */
    private boolean checkOK() {
        String path = Bridge.getResPath(RES_PATH_NAME);
        File f = new File(path + File.separator + "fonts" + File.separator
                + "wqymhei.ttc");
        return f.exists();
    }

    /**
     * Runs on the worker thread. It first rewrites game.prop, then, only on a first run, shows the
     * progress dialog, clears old files and extracts all assets.
     */
    private void initRes() throws Exception{
        String path = Bridge.getResPath(RES_PATH_NAME);
        AssetManager am = getAssets(); 

        File mark = new File(path + File.separator + "game0.prop");
        // Without the game0.prop marker, game.prop is copied from the asset of the same name and
        // then from gamex0.prop; the second copy, when that asset exists, overwrites the first.
        if (!mark.exists()) {
            try {
                InputStream is = am.open("game.prop");
                if (is != null) {
                    ResApkManager.saveDataToPath(is, "game.prop", path
                            + File.separator, false, false);
                }
            } catch (Exception e) {
            }
            try {
                InputStream is = am.open("gamex0.prop");
                if (is != null) {
                    ResApkManager.saveDataToPath(is, "game.prop", path
                            + File.separator, false, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            FileInputStream fis = new FileInputStream(mark);
            if (fis != null) {
                ResApkManager.saveDataToPath(fis, "game.prop", path
                        + File.separator, false, false);
            }
        }

        ResApkManager rm = new ResApkManager(am, path);
        iFileCount = rm.getfileCount();
        if (isFirstRun()) {
            // The dialog must be created on the UI thread; extraction below goes on at once,
            // without waiting for the dialog to appear.
            mBaseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd = new ProgressDialog(mBaseActivity);
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setMessage("首次运行，资源需要解压，请稍候");
                    pd.setTitle("资源解压中");
                    pd.incrementProgressBy(-pd.getProgress());
                    pd.setCancelable(false);
                    pd.setMax(100);// 这里最大值是100
                    pd.show();
                }
            });
            // Clearing first drops stale files from an older version while keeping user.prop and
            // game.prop.
            clearDir(path);
            boolean isAll = isAllResource();
            // With the full asset set ResApkManager does the extraction. Otherwise saveRes copies
            // everything except .ttc files, and the font is rebuilt from ten pieces.
            if (isAll) {
                rm.initRes();
            } else {
                saveRes("", isAll);
                ResApkManager.saveResBigfile("fonts"
                        + File.separator, "wqymhei", ".ttc",10,3);
            }
        }

    }

    /**
     * Returns true when either of the two equipBindInfo assets can be opened; that decides between
     * full extraction and the split path.
     */
    public boolean isAllResource() {
        AssetManager am = getAssets();
        boolean isHave = false;
        try {
            InputStream is = am.open("equipBindInfo.datx");
            if (is != null) {
                isHave = true;
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isHave = false;
        }
        try {
            InputStream is = am.open("equipBindInfox0.datx");
            if (is != null) {
                isHave = true;
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isHave;
    }

    /**
     * Copies the assets under p into the resource folder, keeping the folder layout. It skips
     * empty names and game.prop entries, and it skips .ttc files unless the full asset set is
     * present.
     */
    public void saveRes(String p, boolean isAllResource) throws IOException {
        String path = Bridge.getResPath(RES_PATH_NAME);
        AssetManager am = getAssets();
        String strpaths[] = am.list(p);
        for (int i = 0; i < strpaths.length; i++) {
            if (strpaths[i].length() == 0) {
                continue;
            }
            if (!isAllResource) {
                if (strpaths[i].endsWith("ttc")) {
                    continue;
                }
            }
            if (strpaths[i].endsWith("game.prop")) {
                continue;
            }
            try {
                String pa = null;
                if (p.length() == 0) {
                    pa = p + strpaths[i];
                } else {
                    pa = p + File.separator + strpaths[i];
                }
                // A folder entry cannot be opened as a stream, so the exception sends it to the
                // recursive call below. For example, p "" and entry "maps" leads to
                // saveRes("maps"), which writes that folder's files under the maps folder.
                InputStream is = am.open(pa);
                if (is != null) {
                    ResApkManager.saveDataToPath(is, strpaths[i], path + p
                            + File.separator, false,
                            !isAllResource);
                }

            } catch (Exception e) {
                saveRes(p.length() == 0 ? strpaths[i] : p + File.separator + strpaths[i], isAllResource);
            }
        }
    }

    public void onPrepareExtraUI(ViewGroup layout)
    {
        
    }
    
    @Override
    protected void onPause() {
        System.out.println("--------------onPause-----------");
        super.onPause();
        // Native pause is sent only after the library has loaded; the wake lock from onResume is
        // released along with the view pause.
        if (initOk)
            DemoGLSurfaceView.nativePause();
        if (mGLView != null) {
            mGLView.onPause();
            wl.release();
        }
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // AlixOnCancelListener calls this with a null event
        int engineKey = encodeKey(keyCode, event == null ? 0 : event.getMetaState());

        if (initOk) {
            DemoGLSurfaceView.nativeKeyDown(engineKey);
        }
        // Codes are translated before anything else. A plain Back key stays KEYCODE_BACK and is
        // consumed here after the engine sees it; Alt+Back becomes 51 and is passed to the default
        // handling.
        if (engineKey == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(engineKey, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Mirrors onKeyDown but reads the meta state directly, so this method needs a real event.
        int engineKey = encodeKey(keyCode, event.getMetaState());
        if (initOk) {
            DemoGLSurfaceView.nativeKeyUp(engineKey);
        }
        if (engineKey == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyUp(engineKey, event);
        }
    }


    
    @Override
    protected void onResume() {
        System.out.println("--------------onResume-----------");
        super.onResume();
        if (initOk) {
            DemoGLSurfaceView.nativeResume();
        }
        if (mGLView != null) {
            mGLView.onResume();
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // Keeps the screen bright while the game is in front; ON_AFTER_RELEASE keeps it on
            // briefly after onPause releases the lock.
            wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyActivity");
            wl.acquire();
        }
    }

    private void batteryLevel() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
        // right away. The receiver unregisters itself after the first delivery, so the level is
        // read only once.
        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                int level = -1;
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                // The level is a percentage of scale; for example, level 45 of scale 50 gives 90.
                // Missing extras leave it at -1.
                if (rawlevel >= 0 && scale > 0) {
                    level = (rawlevel * 100) / scale;
                }
                DemoGLSurfaceView.setNativeString("batteryLevel", level+"");
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
    }

    
    /**
     * Maps D-pad, gamepad and some letter and digit keys onto the engine's own key codes; for
     * example, KEYCODE_DPAD_UP becomes 38, and W, 1 and BUTTON_X all become 49. Keys that are not
     * listed pass through unchanged.
     */
    public static int encodeKey(int keyCode , int metaState) {
        int code = keyCode;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            code = 38;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            code = 40;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            code = 37;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            code = 39;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_A) {
            code = 48;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_X || keyCode == KeyEvent.KEYCODE_1 || keyCode == KeyEvent.KEYCODE_W) {
            code = 49;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_2 || keyCode == KeyEvent.KEYCODE_S) {
            code = 50;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_5 || keyCode == KeyEvent.KEYCODE_Q) {
            code = 53;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R1 || keyCode == KeyEvent.KEYCODE_4 || keyCode == KeyEvent.KEYCODE_D) {
            code = 52;
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                && metaState == KeyEvent.META_ALT_ON) {
            code = 51;
        } else if (keyCode == KeyEvent.KEYCODE_3
                || keyCode == KeyEvent.KEYCODE_E) {
            code = 51;

        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
            code = 54;
        }
        return code;
    }

    /**
     * Type 5 updates the right stick and sends both of its axes to the engine; type 6 only records
     * the left stick. Values 0 and 1 set the x axis and 2 and 3 set the y axis; other values
     * change nothing, although type 5 still sends the current pair.
     */
    public void onRockerChanged(int type, int value, int choice) {
        if (type == 5) {
            if (value == 0 || value == 1) {
                rx = choice;
            } else if (value == 2 || value == 3) {
                ry = choice;
            }
            if (initOk) {
                DemoGLSurfaceView.nativeKeyRock(rx, ry);
            }
        } else if (type == 6) {
            if (value == 0 || value == 1) {
                lx = choice;
            } else if (value == 2 || value == 3) {
                ly = choice;
            }
        }
    }
}
