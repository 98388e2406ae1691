/*
 * Runs as a started service that listens for app, launcher, browser and battery-temperature
 * broadcasts and holds power and performance requests while matching apps run. Each intent is
 * routed through onCommandCome, which uses getPolicyFromName to map a process or activity name to
 * a key/value policy table. Most requests then go through Pmqos_sendMessage to MainHandler, which
 * keeps one HistoryRecord at a time in mRecord. A HistoryRecord opens one Pmqos handle per policy
 * key and closes them all when it is released. Policy tables and name patterns are filled in by
 * the first handler message, so nothing is classified until that message has run.
 */
package com.huawei.pmqos;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.IPowerManager;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.pmqos.Benchmark_profile;
import android.pmqos.Browser_profile;
import android.pmqos.Cpu_frc_profile;
import android.pmqos.Cpu_maxprofile;
import android.pmqos.Cpu_minprofile;
import android.pmqos.Cpu_number_lock;
import android.pmqos.Cpu_number_max;
import android.pmqos.Cpu_number_min;
import android.pmqos.Cpu_profile_block;
import android.pmqos.Cpu_profile_safe;
import android.pmqos.Ddr_maxprofile;
import android.pmqos.Ddr_minprofile;
import android.pmqos.Ddr_profile_block;
import android.pmqos.Ddr_profile_safe;
import android.pmqos.Gpu_maxprofile;
import android.pmqos.Gpu_minprofile;
import android.pmqos.Gpu_profile_block;
import android.pmqos.Gpu_profile_safe;
import android.pmqos.Ipps_policy;
import android.pmqos.Lcd_backlight;
import android.pmqos.Pmqos;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Receiver callbacks, onStartCommand and MainHandler all run on the main looper, so the shared
 * fields below are read and written from a single thread and are not locked.
 */
public class PmqosService extends Service {

    private static final String FILTER_ACTIVITYSTATE_CHANGE = "android.ActivityState.CHANGE";
    private static final String FILTER_GLSURFACEVIEW_STATE_CHANGE = "android.opengl.glsurfaceview.STATE_CHANGE";
    private static final String BATTERY_CHANGED_FOR_PMQOS = "android.intent.action.BATTERY_CHANGED_FOR_PMQOS";
    private static final String LAUNCHER_STATE_CHANGE = "android.launcher.statechange";
    private static final String ORG_LAUNCHER_STATE_CHANGE = "android.Original_launcher.statechange";
    private static final String ACTIVITY_STACK_STATE_CHANGE = "android.server.am.ActivityStack.statechange";
    /**
     * Policy keys from here to 22 are the keys of every policy table and of HistoryRecord.record;
     * performOnPolicy and performOffPolicy switch on them, so a new key needs a case in both
     * methods.
     */
    private static final int CPU_FREQ_MAX = 1;
    private static final int CPU_FREQ_MIN = 2;
    private static final int CPU_FREQ_PROFILE_BLOCK = 3;
    private static final int CPU_FREQ_PROFILE_SAFE = 4;
    private static final int CPU_NUM_MIN = 5;
    private static final int CPU_NUM_MAX = 6;
    private static final int CPU_NUM_LOCK = 7;
    private static final int DDR_FREQ_MAX = 8;
    private static final int DDR_FREQ_MIN = 9;
    private static final int DDR_FREQ_PROFILE_BLOCK = 10;
    private static final int DDR_FREQ_PROFILE_SAFE = 11;
    private static final int GPU_FREQ_MAX = 12;
    private static final int GPU_FREQ_MIN = 13;
    private static final int GPU_FREQ_PROFILE_BLOCK = 14;
    private static final int GPU_FREQ_PROFILE_SAFE = 15;
    private static final int CPU_FRC_LINE = 16;
    private static final int BENCHMARK_PROFILE = 17;
    private static final int CPU_POWER_SWITCH = 18;
    private static final int BROWSER_PROFILE = 19;
    private static final int LCD_BACKLIGHT = 20;
    private static final int IPPS_POLICY = 21;
    private static final int BENCH_IPPS_POLICY = 22;
    /**
     * PROCESS_NAME is the only key in mNullPolicy; both HistoryRecord switches skip it, so a
     * matching app gets a record that holds no requests.
     */
    private static final int PROCESS_NAME = 50;
    /**
     * Values from here to 103 are MainHandler message codes and sit apart from the policy keys
     * above; policy_switch 1, 2 and 3 in Pmqos_sendMessage turn into POLICY_ON, POLICY_OFF and
     * SAVING_ACTIVITY.
     */
    private static final int POLICY_ON = 100;
    private static final int POLICY_OFF = 101;
    private static final int MAIN_HANDLER_START = 102;
    private static final int SAVING_ACTIVITY = 103;
    private BroadcastReceiver pmqosReceiver;
    /**
     * The one active set of requests; null means nothing is held, and POLICY_ON is applied only
     * while it is null.
     */
    private HistoryRecord mRecord;
    private IPowerManager mPower;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, which is
     * the main thread, so its messages run in order with the broadcasts.
     */
    private MainHandler mHandler = new MainHandler();
    /**
     * Set from every state-change intent, even one that is then rejected for missing extras, and
     * read later by the CPU_FRC_LINE case to look up ApplicationInfo.
     */
    private String mPackageName;
    /**
     * Name passed with the most recently queued message; the handler clears it once a POLICY_ON or
     * SAVING_ACTIVITY message is applied, and resume and off handling use it to cancel a POLICY_ON
     * still waiting for another process.
     */
    private String mWaitProcess;
    /**
     * Set and cleared by battery-temperature broadcasts; while true, a benchmark gets no
     * mBenchPolicy and an active one is switched off.
     */
    private static boolean isTempHigh = false;
    /**
     * True while the browser policy should be held for the current page; Pmqos_webkit uses it so
     * that repeated resume or page-finished events send only one SAVING_ACTIVITY.
     */
    private static boolean checkLoad = false;
    private static boolean checkTouch = false;
    private static boolean isBrowserResume = false;
    private static boolean isOnPageLoadStarted = false;
    private static boolean isOnDrag = false;
    private static boolean isTouchDown = false;
    /**
     * Fixed tables filled in once by MAIN_HANDLER_START; getPolicyFromName returns these shared
     * instances directly, so callers must treat them as read-only.
     */
    static HashMap<Integer, Integer> mGamePolicy = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> mBrowserPolicy = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> mBenchPolicy = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> mDocumentPolicy = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> mNullPolicy = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> mLauncherPolicy = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> mOrgLaunchershowWorkspace_Policy = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> mOrgLaunchershowAllApps_Policy = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> mOrgLauncherACTION_DOWN_Policy = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> mActivityStackPolicy = new HashMap<Integer, Integer>();
    private String mPrevProcessName = "NullProcess";
    /**
     * Null until MAIN_HANDLER_START runs; getPolicyFromName checks for null to see whether
     * start-up has finished.
     */
    private static Pattern mPatternNullPolicy;
    private static Pattern mPatternBenchmark;
    private static Pattern mPatternBrowser;
    private static Pattern mPatternGame;
    private static Pattern mPatternDocuments;
    private static Pattern mPatternHwLauncher;
    /**
     * Classification flags written by the static getPolicyFromName and read by onCommandCome;
     * isGame is not cleared with the others, but by performOnPolicy and on pause.
     */
    private static boolean isGame = false;
    private static boolean isDocument = false;
    private static boolean isBrowser = false;
    private static boolean isBenchmark = false;
    private static boolean isLauncher = false;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service with intents, never bind to it.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {

        // Queued before anything else so that the tables and patterns are built on the handler
        // before any classification runs.
        Message messageState = mHandler.obtainMessage(MAIN_HANDLER_START, this);
        mHandler.sendMessage(messageState);

        // When this is null the failure is only logged, and Pmqos_webkit then skips its power-save
        // check instead of calling getPowerSaveMode.
        mPower = IPowerManager.Stub.asInterface(ServiceManager.getService(Context.POWER_SERVICE));
        if (null == mPower) {
            Log.e("PmqosService", "Failed to get IPowerManager interface");
        }

        // Every action the service reacts to is registered here; onCommandCome compares against
        // the same strings, so adding an action means changing both places.
        pmqosReceiver = new ServiceReceiver();
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(FILTER_GLSURFACEVIEW_STATE_CHANGE);
        theFilter.addAction(FILTER_ACTIVITYSTATE_CHANGE);
        theFilter.addAction(BATTERY_CHANGED_FOR_PMQOS);
        theFilter.addAction(LAUNCHER_STATE_CHANGE);
        theFilter.addAction(ORG_LAUNCHER_STATE_CHANGE);
        theFilter.addAction(ACTIVITY_STACK_STATE_CHANGE);
        theFilter.addAction("android.webkit.webview.statechange");
        registerReceiver(pmqosReceiver, theFilter);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver in onCreate; no requests are released here, so whatever
        // mRecord holds stays open.
        unregisterReceiver(pmqosReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents, including the ones getPolicyFromName sends back before start-up finishes,
        // go through the same path as broadcasts.
        onCommandCome(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Inner receiver so that broadcasts reach the service instance and its handler state.
     */
    public class ServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            onCommandCome(intent);
        }
    }

    /**
     * Queues a policy change for MainHandler and removes any earlier pending message of the same
     * kind, so only the newest request per kind is waiting. For example, policy_switch 2 for a
     * process that still has a POLICY_ON waiting cancels that POLICY_ON before queuing POLICY_OFF.
     * Any policy_switch other than 1 to 3 leaves policy_type at 0, which the handler has no case
     * for.
     */
    private void Pmqos_sendMessage(String currentProcess, HashMap<Integer, Integer> policy, int delay,
            int policy_switch) {
        int policy_type = 0;

        PolicyInformation information = new PolicyInformation(currentProcess, policy);

        if (1 == policy_switch) {
            policy_type = POLICY_ON;
        } else if (2 == policy_switch) {
            // Removes a pending POLICY_ON only when it belongs to the process being switched off,
            // so a waiting request for another app is kept.
            if (mWaitProcess != null) {
                if (mWaitProcess.equals(currentProcess)) {
                    mHandler.removeMessages(POLICY_ON);
                }
            }
            // Switching off also resets the browser state, so the next browser resume or
            // page-finished event can ask for the policy again.
            isBrowserResume = false;
            checkLoad = false;
            policy_type = POLICY_OFF;
        } else if (3 == policy_switch) {
            policy_type = SAVING_ACTIVITY;
        }

        if (mHandler.hasMessages(policy_type)) {
            mHandler.removeMessages(policy_type);
        }

        // The policy table goes to the handler by reference, not as a copy, inside the
        // PolicyInformation message object.
        Message message = mHandler.obtainMessage(policy_type, information);

        mHandler.sendMessageDelayed(message, delay);
        // Recorded after queuing; the handler clears it once an on-type message has been applied.
        mWaitProcess = currentProcess;
    }

    /**
     * Turns browser motion events into browser-policy requests: a resume or a page-finished event
     * while resumed sends SAVING_ACTIVITY once (checkLoad goes true), and pause or a new page
     * start sends POLICY_OFF. For example, a resume during loading only marks the browser resumed;
     * the later onPageFinished finds checkLoad false, sets it and sends SAVING_ACTIVITY. An intent
     * with no motion extra does nothing.
     */
    private void Pmqos_webkit(String CurrentProcess, Intent intent) {
        String currentMotion;

        if(null == intent || null == CurrentProcess)
        {
            return ;
        }

        // Intents without a motion extra, for example activity-state broadcasts sent for the
        // browser process, are ignored here.
        currentMotion = intent.getStringExtra("motion");

        if (null != currentMotion) {
            if (currentMotion.equals("pause")) {// Activity onPause ;
                isBrowserResume = false;
                checkLoad = false;
            } else if (currentMotion.equals("resume")) {// Activity onResume ;
                // Marks the browser resumed even when returning early, so a later onPageFinished
                // can still apply the policy.
                isBrowserResume = true;
                // While a page is loading nothing is requested; onPageFinished does it when
                // loading ends.
                if (true == isOnPageLoadStarted) {
                    return;
                }

                // The policy is already held or queued for this page, so a repeated resume sends
                // nothing.
                if (true == checkLoad) {
                    return;
                }
                checkLoad = true;

            } else if (currentMotion.equals("onPageStarted")) {
                // A new page load resets checkLoad, so the code below sends POLICY_OFF and the
                // policy can be applied again when loading finishes.
                isOnPageLoadStarted = true;
                checkLoad = false;
            } else if (currentMotion.equals("onPageFinished")) {
                isOnPageLoadStarted = false;

                // A page that finishes while the browser is paused gets no policy.
                if (false == isBrowserResume) {
                    return;
                }

                if (true == checkLoad) {
                    return;
                }
                checkLoad = true;
            } else {
                // Unknown motions neither change state nor queue anything.
                return;
            }

            // In power-save mode the flags above are already updated but no message is sent, so
            // the held policy stays as it was.
            try {
                if (null != mPower) {
                    if (1 == getPowerSaveMode()) {
                        return;
                    } else if (2 == getPowerSaveMode()) {
                        return;
                    }
                }
            } catch (RemoteException ex) {
                Log.e("PmqosService", "Failed to getPowerSaveMode: ", ex);
            }
            // checkLoad true only on the paths that just set it (resume or page finished); pause
            // and onPageStarted left it false, which turns the policy off.
            if (true == checkLoad) {
                Pmqos_sendMessage(CurrentProcess, mBrowserPolicy, 0, 3);
            } else {
                Pmqos_sendMessage(CurrentProcess, mBrowserPolicy, 0, 2);
            }
        }
    }

    /**
     * Holds the launcher policy while the user drags or scrolls home-screen pages and releases it
     * when the motion ends. isOnDrag keeps page-move events from changing the policy during a
     * drag, so the drag's request lasts until onDragEnd.
     */
    private void Pmqos_Launcher(String CurrentProcess, Intent intent) {
        String currentMotion;
        String currentName;

        if(null == intent || null == CurrentProcess)
        {
            return ;
        }

        currentName = intent.getAction();
        currentMotion = intent.getStringExtra("motion");

        // Only the LAUNCHER_STATE_CHANGE action is handled; ORG_LAUNCHER_STATE_CHANGE intents that
        // reach here do nothing.
        if (currentMotion != null && currentName.equals(LAUNCHER_STATE_CHANGE)) {
            if (currentMotion.equals("onDragEnd")) {
                isOnDrag = false;
                Pmqos_sendMessage(CurrentProcess, mLauncherPolicy, 0, 2);
            } else if (currentMotion.equals("onPageEndMoving")) {
                // Page moves during a drag are ignored so that the end of a page move does not
                // release the drag's request.
                if (!isOnDrag) {
                    Pmqos_sendMessage(CurrentProcess, mLauncherPolicy, 0, 2);
                }
            } else if (currentMotion.equals("onDragStart")) {
                isOnDrag = true;
                Pmqos_sendMessage(CurrentProcess, mLauncherPolicy, 0, 1);
            } else if (currentMotion.equals("onPageBeginMoving")) {
                if (!isOnDrag) {
                    Pmqos_sendMessage(CurrentProcess, mLauncherPolicy, 0, 1);
                }
            }
        }
    }

    /**
     * Main entry for every intent. Battery broadcasts update the temperature flag and may switch a
     * benchmark policy. State-change broadcasts classify the process and activity names and then,
     * on resume, pick one policy in a fixed priority order, and on pause may release the active
     * one. The actions and the currentClass, activityState and currentProcess extras are the only
     * inputs.
     */
    public void onCommandCome(Intent intent) {
        String currentName;
        String currentClass;
        String currentProcess;

        if(null == intent || null == intent.getAction())
        {
            return ;
        }

        currentName = intent.getAction();

        if (null == currentName)
        {
            return;
        }

        // Battery broadcasts only change state when the last classified app was a benchmark;
        // otherwise they fall through and match none of the actions below.
        if (currentName.equals(BATTERY_CHANGED_FOR_PMQOS)) {
            String batteryMotion = intent.getStringExtra("motion");
            if ("BatteryTemperatureHigh".equals(batteryMotion)) {
                isTempHigh = true;
            } else if ("BatteryTemperatureLow".equals(batteryMotion)) {
                isTempHigh = false;
            }
            // Hot and holding a record switches the benchmark policy off; cool with no record
            // switches it back on. Other combinations send nothing.
            if (isBenchmark) {
                if (isTempHigh && null != mRecord) {
                    currentClass = intent.getStringExtra("currentClass");
                    Pmqos_sendMessage(currentClass, mBenchPolicy, 0, 2);
                } else if (!isTempHigh && null == mRecord) {
                    currentClass = intent.getStringExtra("currentClass");
                    Pmqos_sendMessage(currentClass, mBenchPolicy, 0, 1);
                }
                return;
            }
        }
        // The same classification path serves activity, GL surface, launcher, activity-stack and
        // webview broadcasts; the action only changes which branch is taken below.
        if (currentName.equals(FILTER_ACTIVITYSTATE_CHANGE) || currentName.equals(FILTER_GLSURFACEVIEW_STATE_CHANGE)
                || currentName.equals(LAUNCHER_STATE_CHANGE) || currentName.equals(ORG_LAUNCHER_STATE_CHANGE)
                || currentName.equals(ACTIVITY_STACK_STATE_CHANGE) || currentName.equals("android.webkit.webview.statechange")) {
            HashMap<Integer, Integer> prof_read;
            HashMap<Integer, Integer> acti_read;
            String activityState;

            currentClass = intent.getStringExtra("currentClass");
            activityState = intent.getStringExtra("activityState");
            currentProcess = intent.getStringExtra("currentProcess");
            // Stored before the null checks, so even a rejected intent updates the package name
            // that CPU_FRC_LINE later uses.
            mPackageName = currentProcess;

            if ((activityState == null) || (currentProcess == null) || (currentClass == null)) {
                return;
            }
            // The flags are cleared before both lookups, and getPolicyFromName sets them for a
            // match on either the process or the class name; isGame is left alone here.
            isBenchmark = false;
            isDocument = false;
            isBrowser = false;
            isLauncher = false;
            // Both names are looked up; the process-level table wins over the activity-level one
            // in the branch order below.
            prof_read = getPolicyFromName(currentProcess, this, intent);
            acti_read = getPolicyFromName(currentClass, this, intent);

            // The benchmark flag depends on the process name only and stays set after this intent
            // for the battery handling above.
            if (mPatternBenchmark != null) {
                if (mPatternBenchmark.matcher(currentProcess).find()) {
                    isBenchmark = true;
                }
            }
            if (activityState.equals("resume")) {
                // A POLICY_ON still waiting for another process is cancelled when a different
                // process resumes.
                if (null == mRecord && null != mWaitProcess) {
                    if (!mWaitProcess.equals(currentProcess)) {
                        mHandler.removeMessages(POLICY_ON);
                    }
                }
                // Only a process-level record held for another process is dropped here; a
                // class-level record (isProcess false) is left for the branches below.
                if (null != mRecord
                        && !currentProcess.equals(mRecord.name) && mRecord.isProcess) {
                    // Queues POLICY_OFF, which also clears the browser state, then releases the
                    // record at once so the branches below see mRecord as null.
                    Pmqos_sendMessage(currentProcess, mBrowserPolicy, 0, 2);
                    if (null != mRecord) {
                        mRecord.performOffPolicy();
                        mRecord = null;
                        mPrevProcessName = "NullProcess";
                    }
                }

                // A new policy is chosen only with no active record, or for the event-driven
                // actions that must reach the launcher, browser or activity-stack handling while a
                // record exists.
                if (null == mRecord || currentName.equals("android.webkit.webview.statechange")
                        || currentName.equals(LAUNCHER_STATE_CHANGE) || currentName.equals(ORG_LAUNCHER_STATE_CHANGE)
                        || currentName.equals(ACTIVITY_STACK_STATE_CHANGE)) {
                    // Priority order: launcher, document, benchmark when not too hot, process-name
                    // table, activity-class table, GL surface game policy, then activity-stack
                    // policy.
                    if (isLauncher) {
                        Pmqos_Launcher(currentProcess, intent);
                        mWaitProcess = currentProcess;
                    } else if (isDocument) {
                        Pmqos_sendMessage(currentProcess, mDocumentPolicy, 0, 1);
                        mWaitProcess = currentProcess;
                    } else if (isBenchmark && !isTempHigh) {
                        Pmqos_sendMessage(currentProcess, mBenchPolicy, 0, 1);
                        mWaitProcess = currentProcess;
                    } else if (null != prof_read) {
                        if (isBrowser) {
                            Pmqos_webkit(currentProcess, intent);
                        } else {
                            Pmqos_sendMessage(currentProcess, prof_read, 0, 1);
                        }
                        mWaitProcess = currentProcess;
                    } else if (null != acti_read) {
                        if (null != mRecord) {
                            mRecord.performOffPolicy();
                        }
                        mRecord = new HistoryRecord(currentClass, false);
                        mRecord.performOnPolicy(acti_read);
                    } else if (currentName.equals(FILTER_GLSURFACEVIEW_STATE_CHANGE)) {
                        isGame = true;
                        // isGame is reset in HistoryRecord.performOnPolicy
                        Pmqos_sendMessage(currentProcess, mGamePolicy, 0, 1);
                    } else if (currentName.equals(ACTIVITY_STACK_STATE_CHANGE)) {
                        // The activity-stack policy is requested only while the screen is on, but
                        // mWaitProcess is updated either way.
                        if (isScreenOn()) {
                            Pmqos_sendMessage(currentProcess, mActivityStackPolicy, 0, 1);
                        }
                        mWaitProcess = currentProcess;
                    }
                    mPrevProcessName = currentProcess;
                }
            } else if (activityState.equals("pause")) {
                // A class-level record is released on every pause; a process-level one only when
                // the screen is off, so switching screens inside one app keeps its policy.
                if (null != mRecord) {
                    if ((!isScreenOn() && mRecord.isProcess) || (!mRecord.isProcess)) {
                        Pmqos_sendMessage(currentProcess, null, 0, 2);
                    }
                }
            }
            // The game flag is cleared on any pause, whether or not a policy was applied.
            if (activityState.equals("pause")) {
                if (true == isGame) {
                    isGame = false;
                }
            }
        }
    }

    /**
     * Message payload carrying the name the record will be stored under and the policy table to
     * apply.
     */
    private class PolicyInformation {
        HashMap<Integer, Integer> policy;
        String curName;

        public PolicyInformation(String curName, HashMap<Integer, Integer> policy) {
            this.curName = curName;
            this.policy = policy;
        }
    }

    /**
     * Runs start-up and all queued policy changes on the main looper, so at most one HistoryRecord
     * is being changed at a time.
     */
    private class MainHandler extends Handler {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Fills the fixed tables; key and value pairs are written as they stand and the
                // values are passed unchanged to pm_qos_write, except where performOnPolicy
                // substitutes them.
                case MAIN_HANDLER_START: {

                    mGamePolicy.put(CPU_FRC_LINE, 2);
                    mGamePolicy.put(IPPS_POLICY, 6);

                    mBenchPolicy.put(BENCH_IPPS_POLICY, 13);
                    mBenchPolicy.put(BENCHMARK_PROFILE, 3);

                    mDocumentPolicy.put(IPPS_POLICY, 3);
                    mDocumentPolicy.put(CPU_NUM_MAX, 2);

                    mBrowserPolicy.put(BROWSER_PROFILE, 4);
                    mBrowserPolicy.put(IPPS_POLICY, 5);
                    mNullPolicy.put(PROCESS_NAME, 0);

                    mLauncherPolicy.put(CPU_FREQ_MIN, 1000000);
                    mLauncherPolicy.put(DDR_FREQ_MIN, 360000);
                    mLauncherPolicy.put(GPU_FREQ_MIN, 240000);

                    mActivityStackPolicy.put(CPU_FREQ_MIN, 800000);
                    mActivityStackPolicy.put(DDR_FREQ_MIN, 360000);

                    mOrgLaunchershowWorkspace_Policy.put(CPU_FREQ_MIN, 600000);
                    mOrgLaunchershowWorkspace_Policy.put(DDR_FREQ_MIN, 360000);

                    mOrgLaunchershowAllApps_Policy.put(CPU_FREQ_MIN, 1000000);
                    mOrgLaunchershowAllApps_Policy.put(DDR_FREQ_MIN, 360000);

                    mOrgLauncherACTION_DOWN_Policy.put(CPU_FREQ_MIN, 1000000);
                    mOrgLauncherACTION_DOWN_Policy.put(DDR_FREQ_MIN, 360000);
                    mOrgLauncherACTION_DOWN_Policy.put(GPU_FREQ_MIN, 240000);

                    // All patterns are compiled case-insensitively and matched with find, so a
                    // name that contains one of the listed prefixes anywhere matches.
                    mPatternNullPolicy = Pattern.compile(
                            "(android.opengl.cts.GLSurfaceView|com.android.cts.stub|com.zyj.emu.nes3).*",
                            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                    mPatternBenchmark = Pattern.compile(
                            ".*?(benchmark|nbench|gpubench|droidbench|neocore|quicinc.vellamo|TDMarkMobile|nenamark|geekbench|smartbench|tdmm2v10jni|quadrant.ui|android.cm3|greenecomputing.linpack|jpct.bench|cfbench|membench|garret.bench|performance.test|hw.performance|glbenchmark|coremark|rightware)"
                                    + ".*", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                    mPatternBrowser = Pattern.compile("com.android.browser", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                    mPatternGame = Pattern.compile("(com.rovio|com.halfbrick|com.gameloft.android.ANMP.GloftN3HM).*",
                            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                    mPatternDocuments = Pattern
                            .compile(
                                    "(com.dataviz.docstogo|com.dataviz.dxtg|com.anyview|com.infraware.PolarisOfficeCNForTablet).*",
                                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                    mPatternHwLauncher = Pattern.compile("com.huawei.android.launcher", Pattern.UNICODE_CASE
                            | Pattern.CASE_INSENSITIVE);

                }
                    break;

                case POLICY_ON:
                case SAVING_ACTIVITY:
                    // POLICY_ON waits until no record is active and is otherwise dropped;
                    // SAVING_ACTIVITY always replaces the current record.
                    if (null == mRecord || msg.what == SAVING_ACTIVITY) {
                        PolicyInformation information = (PolicyInformation) msg.obj;
                        if (null != mRecord) {
                            mRecord.performOffPolicy();
                        }
                        // Queued policies are always stored as process-level records, even when
                        // the name passed in was a class name.
                        mRecord = new HistoryRecord(information.curName, true);
                        mRecord.performOnPolicy(information.policy);
                        // Clearing this tells onCommandCome there is no longer an on-message
                        // waiting to be cancelled.
                        mWaitProcess = null;
                    }
                    break;
                case POLICY_OFF:
                    // Releasing does nothing when no record is held, so a repeated or extra
                    // POLICY_OFF is harmless.
                    if (null != mRecord) {
                        mRecord.performOffPolicy();
                        mRecord = null;
                        mPrevProcessName = "NullProcess";
                    }
                    break;
            }
        }
    }

    /**
     * Holds the open Pmqos handles for one applied policy, keyed by the same constants as the
     * policy table, and whether it was applied for a process or for an activity class.
     * performOffPolicy must run before the record is dropped, because only it closes the handles.
     */
    class HistoryRecord {

        String name;
        boolean isProcess;
        /**
         * Each key maps to the concrete class made for it in performOnPolicy; performOffPolicy
         * casts on that assumption, so the two switches must stay in step.
         */
        HashMap<Integer, Pmqos> record = null;

        public HistoryRecord(String name, boolean isProcess) {
            this.name = name;
            this.isProcess = isProcess;
            record = new HashMap<Integer, Pmqos>();
        }

        /**
         * Opens one handle per policy key, writes its value and stores the handle for later
         * release. Keys with no case are only logged, CPU_POWER_SWITCH and PROCESS_NAME are
         * skipped, and neither leaves anything to close. Key order follows HashMap iteration, so
         * no entry may depend on another being applied first.
         */
        public void performOnPolicy(HashMap<Integer, Integer> policy) {
            Set<Integer> keys = policy.keySet();
            for (Integer k : keys) {
                Integer v = policy.get(k);
                switch (k) {
                    case CPU_FREQ_MAX: {

                        Cpu_maxprofile cpuMaxprof = new Cpu_maxprofile();
                        cpuMaxprof.pm_qos_write(v);
                        record.put(CPU_FREQ_MAX, cpuMaxprof);
                        break;
                    }

                    case CPU_FREQ_MIN: {
                        Cpu_minprofile cpuMin = new Cpu_minprofile();
                        cpuMin.pm_qos_write(v);
                        record.put(CPU_FREQ_MIN, cpuMin);
                        break;
                    }

                    case CPU_FREQ_PROFILE_BLOCK: {
                        Cpu_profile_block cpuProBlock = new Cpu_profile_block();
                        cpuProBlock.pm_qos_write(v);
                        record.put(CPU_FREQ_PROFILE_BLOCK, cpuProBlock);
                        break;
                    }
                    case CPU_FREQ_PROFILE_SAFE: {
                        Cpu_profile_safe cpuProfsafe = new Cpu_profile_safe();
                        cpuProfsafe.pm_qos_write(v);
                        record.put(CPU_FREQ_PROFILE_SAFE, cpuProfsafe);
                        break;
                    }

                    case CPU_NUM_MIN: {
                        Cpu_number_min cpuNumMin = new Cpu_number_min();
                        cpuNumMin.pm_qos_write(v);
                        record.put(CPU_NUM_MIN, cpuNumMin);
                        break;
                    }

                    case CPU_NUM_MAX: {
                        Cpu_number_max cpuNumMax = new Cpu_number_max();
                        cpuNumMax.pm_qos_write(v);
                        record.put(CPU_NUM_MAX, cpuNumMax);
                        break;
                    }

                    case CPU_NUM_LOCK: {
                        Cpu_number_lock cpuNumLock = new Cpu_number_lock();
                        cpuNumLock.pm_qos_write(v);
                        record.put(CPU_NUM_LOCK, cpuNumLock);
                        break;
                    }
                    case DDR_FREQ_MAX: {
                        Ddr_maxprofile ddrMaxProf = new Ddr_maxprofile();
                        ddrMaxProf.pm_qos_write(v);
                        record.put(DDR_FREQ_MAX, ddrMaxProf);
                        break;
                    }
                    case DDR_FREQ_MIN: {
                        Ddr_minprofile ddrMinProf = new Ddr_minprofile();
                        ddrMinProf.pm_qos_write(v);
                        record.put(DDR_FREQ_MIN, ddrMinProf);
                        break;
                    }
                    case DDR_FREQ_PROFILE_BLOCK: {
                        Ddr_profile_block ddrProfBlock = new Ddr_profile_block();
                        ddrProfBlock.pm_qos_write(v);
                        record.put(DDR_FREQ_PROFILE_BLOCK, ddrProfBlock);
                        break;
                    }
                    case DDR_FREQ_PROFILE_SAFE: {
                        Ddr_profile_safe ddrProSafe = new Ddr_profile_safe();
                        ddrProSafe.pm_qos_write(v);
                        record.put(DDR_FREQ_PROFILE_SAFE, ddrProSafe);
                        break;
                    }
                    case GPU_FREQ_MAX: {
                        Gpu_maxprofile GpuMaxPro = new Gpu_maxprofile();
                        GpuMaxPro.pm_qos_write(v);
                        record.put(GPU_FREQ_MAX, GpuMaxPro);
                        break;
                    }

                    case GPU_FREQ_MIN: {
                        Gpu_minprofile GpuMinPro = new Gpu_minprofile();
                        GpuMinPro.pm_qos_write(v);
                        record.put(GPU_FREQ_MIN, GpuMinPro);
                        break;
                    }
                    case GPU_FREQ_PROFILE_BLOCK: {

                        Gpu_profile_block gpuProfBlock = new Gpu_profile_block();
                        gpuProfBlock.pm_qos_write(v);
                        record.put(GPU_FREQ_PROFILE_BLOCK, gpuProfBlock);
                        break;
                    }
                    case GPU_FREQ_PROFILE_SAFE: {
                        Gpu_profile_safe gpuProfSafe = new Gpu_profile_safe();
                        gpuProfSafe.pm_qos_write(v);
                        record.put(GPU_FREQ_PROFILE_SAFE, gpuProfSafe);
                        break;
                    }
                    case CPU_FRC_LINE: {

                        // Reads the appScaleOptFlags field by reflection from the ApplicationInfo
                        // of mPackageName; any failure, including a missing field or package,
                        // leaves -1.
                        int appOptFlags = -1;
                        try {
                            // Get ApplicationInfo
                            appOptFlags = ApplicationInfo.class.getField("appScaleOptFlags").getInt(getPackageManager().getApplicationInfo(mPackageName, 0));
                        } catch (Exception e1) {
                            Log.e("PmqosService", "PackageManager.getApplicationInfo failed for " + mPackageName);
                        }

                        // For a game the table value is ignored: flag 1 writes 5 and anything
                        // else, including -1 after a failed lookup, writes 2; otherwise the table
                        // value is written as given.
                        if (true == isGame) {
                            Cpu_frc_profile cpuFrcProfile = new Cpu_frc_profile();
                            if (1 == appOptFlags) {
                                cpuFrcProfile.pm_qos_write(5);
                            } else {
                                cpuFrcProfile.pm_qos_write(2);
                            }
                            record.put(CPU_FRC_LINE, cpuFrcProfile);
                        } else {
                            Cpu_frc_profile cpuFrcProfile = new Cpu_frc_profile();
                            cpuFrcProfile.pm_qos_write(v);
                            record.put(CPU_FRC_LINE, cpuFrcProfile);
                        }
                    }
                        break;
                    case BENCHMARK_PROFILE:
                        Benchmark_profile benchmarkProfile = new Benchmark_profile();
                        benchmarkProfile.pm_qos_write(v);
                        record.put(BENCHMARK_PROFILE, benchmarkProfile);
                        break;
                    case CPU_POWER_SWITCH:
                    case PROCESS_NAME:
                        break;
                    case BROWSER_PROFILE:
                        Browser_profile browserProfile = new Browser_profile();
                        browserProfile.pm_qos_write(v);
                        record.put(BROWSER_PROFILE, browserProfile);
                        break;
                    // Example: a current level of 200 and v of 50 gives 200 × 0.5 = 100; the
                    // result is truncated toward zero by the int cast.
                    case LCD_BACKLIGHT: {
                        // v is a percentage of the current backlight level
                        Lcd_backlight lcdBacklight = new Lcd_backlight();
                        int level = lcdBacklight.pm_qos_read();
                        level = (int) (level * (v.intValue() / 100.0));
                        lcdBacklight.pm_qos_write(level);
                        record.put(LCD_BACKLIGHT, lcdBacklight);
                        break;
                    }
                    case IPPS_POLICY: {
                        Ipps_policy ippsPolicy = new Ipps_policy();
                        // A RemoteException leaves -1, so the value is still written; the write is
                        // skipped only when getPowerSaveMode gives 2 while isGame is set.
                        int powerSaveMode = -1;
                        try {
                            powerSaveMode = getPowerSaveMode();
                        } catch (RemoteException e) {
                            Log.e("PmqosService", "MovieActivity Failed to setPowerSaveMode SPECIAL_MODE01: ", e);
                        }
                        if (2 == powerSaveMode && true == isGame) {
                            break;
                        }
                        ippsPolicy.pm_qos_write(v);
                        record.put(IPPS_POLICY, ippsPolicy);
                        break;
                    }
                    case BENCH_IPPS_POLICY: {
                        Ipps_policy benchIppsPolicy = new Ipps_policy();
                        benchIppsPolicy.pm_qos_write(v);
                        record.put(BENCH_IPPS_POLICY, benchIppsPolicy);
                        break;
                    }
                    default:
                        Log.e("PmqosService", "performPolicy default!");
                        break;
                }
            }

            // isGame is cleared only after the loop so that both the CPU_FRC_LINE and IPPS_POLICY
            // entries of one table see the same flag, whatever the key order.
            if (true == isGame) {
                isGame = false;
            }

        }

        /**
         * Closes every handle this record opened; callers drop or replace the record right after,
         * since the map itself is not cleared.
         */
        public void performOffPolicy() {
            Set<Integer> keys;
            // An empty record, for example one built from mNullPolicy, has nothing to close.
            if (record == null || record.isEmpty()) {
                return;
            }
            keys = record.keySet();
            for (Integer k : keys) {
                switch (k) {
                    case CPU_FREQ_MAX: {
                        Cpu_maxprofile cpuMax = (Cpu_maxprofile) record.get(k);
                        cpuMax.pm_qos_close();
                        break;
                    }

                    case CPU_FREQ_MIN: {
                        Cpu_minprofile cpuMin = (Cpu_minprofile) record.get(k);
                        cpuMin.pm_qos_close();
                        break;
                    }

                    case CPU_FREQ_PROFILE_BLOCK: {
                        Cpu_profile_block cpuProBlock = (Cpu_profile_block) record.get(k);
                        cpuProBlock.pm_qos_close();
                        break;
                    }
                    case CPU_FREQ_PROFILE_SAFE: {
                        Cpu_profile_safe cpuProfsafe = (Cpu_profile_safe) record.get(k);
                        cpuProfsafe.pm_qos_close();
                        break;
                    }

                    case CPU_NUM_MIN: {
                        Cpu_number_min cpuNumMin = (Cpu_number_min) record.get(k);
                        cpuNumMin.pm_qos_close();
                        break;
                    }

                    case CPU_NUM_MAX: {
                        Cpu_number_max cpuNumMax = (Cpu_number_max) record.get(k);
                        cpuNumMax.pm_qos_close();
                        break;
                    }

                    case CPU_NUM_LOCK: {
                        Cpu_number_lock cpuNumLock = (Cpu_number_lock) record.get(k);
                        cpuNumLock.pm_qos_close();
                        break;
                    }
                    case DDR_FREQ_MAX: {
                        Ddr_maxprofile ddrMaxProf = (Ddr_maxprofile) record.get(k);
                        ddrMaxProf.pm_qos_close();
                        break;
                    }
                    case DDR_FREQ_MIN: {
                        Ddr_minprofile ddrMinProf = (Ddr_minprofile) record.get(k);
                        ddrMinProf.pm_qos_close();
                        break;
                    }
                    case DDR_FREQ_PROFILE_BLOCK: {
                        Ddr_profile_block ddrProfBlock = (Ddr_profile_block) record.get(k);
                        ddrProfBlock.pm_qos_close();
                        break;
                    }
                    case DDR_FREQ_PROFILE_SAFE: {
                        Ddr_profile_safe ddrProSafe = (Ddr_profile_safe) record.get(k);
                        ddrProSafe.pm_qos_close();
                        break;
                    }
                    case GPU_FREQ_MAX: {
                        Gpu_maxprofile GpuMaxPro = (Gpu_maxprofile) record.get(k);
                        GpuMaxPro.pm_qos_close();
                        break;
                    }

                    case GPU_FREQ_MIN: {
                        Gpu_minprofile GpuMinPro = (Gpu_minprofile) record.get(k);
                        GpuMinPro.pm_qos_close();
                        break;
                    }
                    case GPU_FREQ_PROFILE_BLOCK: {
                        Gpu_profile_block gpuProfBlock = (Gpu_profile_block) record.get(k);
                        gpuProfBlock.pm_qos_close();
                        break;
                    }
                    case GPU_FREQ_PROFILE_SAFE: {
                        Gpu_profile_safe gpuProfSafe = (Gpu_profile_safe) record.get(k);
                        gpuProfSafe.pm_qos_close();
                        break;
                    }
                    case CPU_FRC_LINE: {
                        Cpu_frc_profile cpuFrcProfile = (Cpu_frc_profile) record.get(k);
                        cpuFrcProfile.pm_qos_close();
                    }
                        break;
                    case BENCHMARK_PROFILE:
                        Benchmark_profile benchmarkProfile = (Benchmark_profile) record.get(k);
                        benchmarkProfile.pm_qos_close();

                        break;
                    case CPU_POWER_SWITCH:
                    case PROCESS_NAME:
                        break;
                    case BROWSER_PROFILE:
                        Browser_profile browserProfile = (Browser_profile) record.get(k);
                        browserProfile.pm_qos_close();
                        break;
                    case LCD_BACKLIGHT: {
                        Lcd_backlight lcdBacklight = (Lcd_backlight) record.get(k);
                        lcdBacklight.pm_qos_close();
                        break;
                    }
                    case IPPS_POLICY: {
                        Ipps_policy ippsPolicy = (Ipps_policy) record.get(k);
                        ippsPolicy.pm_qos_close();
                        break;
                    }
                    case BENCH_IPPS_POLICY: {
                        Ipps_policy benchIppsPolicy = (Ipps_policy) record.get(k);
                        benchIppsPolicy.pm_qos_close();
                        break;
                    }
                    default:
                        Log.e("PmqosService", "performPolicy default!");
                        break;
                }
            }
        }
    }

    /**
     * Maps a process or activity name to a policy table and sets the matching classification flags
     * as a side effect. Fixed patterns are tried in order (browser, null policy, game, documents,
     * launcher) and the first match wins. Other names are looked up in private SharedPreferences.
     * Returns null when nothing matches, and also before start-up has compiled the patterns.
     */
    public static HashMap<Integer, Integer> getPolicyFromName(String s, Context context, Intent intent) {
        HashMap<Integer, Integer> policy = null;

        // The start-up handler case sets all the patterns in one pass, so checking three of them
        // is enough to know the rest are ready.
        if (mPatternBrowser != null && mPatternNullPolicy != null && mPatternGame != null) {
            if (mPatternBrowser.matcher(s).find()) {
                // No policy can be get from settings!
                isBrowser = true;
                policy = mBrowserPolicy;
            } else if (mPatternNullPolicy.matcher(s).find()) {
                // Apps matched here get a table with only PROCESS_NAME, so a record is made but no
                // requests are held.
                policy = mNullPolicy;
            } else if (mPatternGame.matcher(s).find()) {
                // isGame is reset in HistoryRecord.performOnPolicy
                isGame = true;
                // The flag lives until performOnPolicy or a pause clears it, so the game's
                // CPU_FRC_LINE and IPPS entries take their game paths.
                policy = mGamePolicy;
            } else if (mPatternDocuments.matcher(s).find()) {
                isDocument = true;
                policy = mDocumentPolicy;
            } else if (mPatternHwLauncher.matcher(s).find()) {
                isLauncher = true;
                policy = mLauncherPolicy;
            } else {
                String profileString;
                // The stored value is keyed by the full name; the default "no" marks a name with
                // no stored policy.
                SharedPreferences prefs = context.getSharedPreferences("_hisi_pmqos", Context.MODE_PRIVATE);
                profileString = prefs.getString(s, "no");
                // Example: "2=800000;19=4" becomes {2→800000, 19→4}, and because 19 is
                // BROWSER_PROFILE the browser flag is set as well.
                if (!profileString.equals("no")) {
                    // Stored format: "key=value;key=value;..."
                    StringTokenizer profiles = new StringTokenizer(profileString, ";");
                    policy = new HashMap<Integer, Integer>();
                    while (profiles.hasMoreElements()) {
                        String nextToken = profiles.nextToken();
                        int separatorPos = nextToken.indexOf('=');
                        // Tokens without '=' are skipped; a key or value that is not an integer
                        // makes Integer.valueOf throw NumberFormatException, which is not caught
                        // here.
                        if (separatorPos != -1) {
                            Integer key = Integer.valueOf(nextToken.substring(0, separatorPos));
                            policy.put(key, Integer.valueOf(nextToken.substring(separatorPos + 1)));
                            if (key.compareTo(BROWSER_PROFILE) == 0) {
                                isBrowser = true;
                            }
                        }
                    }
                    // A stored string with no usable pairs counts as no policy, so callers only
                    // ever see null or a non-empty map.
                    if (policy.isEmpty()) {
                        policy = null;
                    }
                }
            }
        } else {
            // Before start-up finishes, the intent is copied and sent back to this service, so it
            // comes in again through onStartCommand once the patterns exist; null is returned for
            // this attempt.
            Log.i("PmqosService", "Pattern [" + mPatternBrowser + "] name[" + s + "]");
            if (intent != null) {
                Intent it = new Intent(intent);

                it.setClass(context, PmqosService.class);
                context.startService(it);
            }
        }

        return policy;
    }

    /**
     * Returns false when PowerManager is unavailable, which the pause handling treats as the
     * screen being off.
     */
    private boolean isScreenOn() {
        boolean result = false;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            result = pm.isScreenOn();
        }

        return result;
    }

    /**
     * Returns 1 when power-save mode is on and 0 otherwise; callers must make sure mPower is not
     * null and handle the RemoteException from the binder call.
     */
    private int getPowerSaveMode() throws RemoteException {
        return mPower.isPowerSaveMode() ? 1 : 0;
    }
}
