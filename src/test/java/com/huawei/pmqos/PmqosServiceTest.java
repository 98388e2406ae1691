/*
 * Drives PmqosService under Robolectric and checks what it writes through the Pmqos stub. setUp
 * points the system property pmqos.dir at a fresh temporary folder and clears the service's static
 * boolean flags. Each test then calls start, optionally stores a per-app profile in the shared
 * preferences _hisi_pmqos or sets the screen state, sends broadcasts carrying the extras
 * currentProcess, currentClass, activityState and motion, and idles the main looper so the
 * service's receiver runs. nodes() then reads every node file in the folder into one sorted
 * string, so each assertion compares the whole set of written nodes at once.
 */
package com.huawei.pmqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class PmqosServiceTest {

    private static final String ACTIVITY = "android.ActivityState.CHANGE";
    private static final String GLSURFACE = "android.opengl.glsurfaceview.STATE_CHANGE";
    private static final String BATTERY = "android.intent.action.BATTERY_CHANGED_FOR_PMQOS";
    private static final String LAUNCHER = "android.launcher.statechange";
    private static final String STACK = "android.server.am.ActivityStack.statechange";
    private static final String WEBVIEW = "android.webkit.webview.statechange";
    /**
     * Every action the service must register a receiver for; the Original_launcher action has no
     * constant of its own because no test sends it.
     */
    private static final String[] ACTIONS = { ACTIVITY, GLSURFACE, BATTERY, LAUNCHER,
            "android.Original_launcher.statechange", STACK, WEBVIEW };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Broadcasts sent through this application reach the receivers the service registered with the
     * same sandbox.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; profile and screenOn dereference it, so they must come after start.
     */
    private PmqosService service;

    @Before
    public void setUp() throws Exception {
        // Set before the service starts, because each Pmqos stub object fixes its node path from
        // this property when it is constructed.
        System.setProperty("pmqos.dir", folder.getRoot().getPath());
        // the service keeps its flags in static fields, which the sandbox keeps from test to test
        for (Field field : PmqosService.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == boolean.class) {
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
        }
    }

    private ServiceController<PmqosService> start(Intent intent) {
        // create() runs only onCreate; the intent given here reaches onStartCommand only when a
        // test calls startCommand on the returned controller.
        ServiceController<PmqosService> controller = Robolectric.buildService(PmqosService.class, intent).create();
        service = controller.get();
        // Lets the work the service posted during onCreate run before the test sends anything.
        idle();
        return controller;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null argument is stored as a null string extra, so the service sees the key but reads null
     * for it.
     */
    private static Intent intent(String action, String process, String activity, String state, String motion) {
        Intent intent = new Intent(action);
        intent.putExtra("currentProcess", process);
        intent.putExtra("currentClass", activity);
        intent.putExtra("activityState", state);
        intent.putExtra("motion", motion);
        return intent;
    }

    private void send(String action, String process, String state, String motion) {
        // The activity class is always the process name plus ".Main", so a profile stored under
        // com.example.app.Main matches the activity of process com.example.app.
        app.sendBroadcast(intent(action, process, process + ".Main", state, motion));
        idle();
    }

    private void profile(String name, String value) {
        // commit writes synchronously, so the value is already stored when the next broadcast is
        // handled.
        service.getSharedPreferences("_hisi_pmqos", Context.MODE_PRIVATE).edit().putString(name, value).commit();
    }

    private void screenOn(boolean on) {
        // Until a test calls this, the screen counts as on, which the pause test relies on.
        shadowOf((PowerManager) service.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(on);
    }

    private String nodes() throws Exception {
        // The TreeMap sorts by file name, so toString gives a fixed order such as {a=1, b=2}, and
        // an empty folder gives {}; values are compared exactly as the files hold them.
        Map<String, String> nodes = new TreeMap<>();
        for (File node : folder.getRoot().listFiles()) {
            nodes.put(node.getName(), Files.readString(node.toPath()));
        }
        return nodes.toString();
    }

    @Test
    public void startRegistersTheReceiverForAllActionsAndSetsUpThePolicies() {
        start(null);
        for (String action : ACTIONS) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
        // A name matching a game pattern returns the shared static policy object itself, not a new
        // one.
        assertSame(PmqosService.mGamePolicy, PmqosService.getPolicyFromName("com.rovio.example", service, null));
        // The values 2 and 6 here are the ones written to cpu_frc_profile and ipps_policy when a
        // game resumes.
        assertEquals("{16=2, 21=6}", PmqosService.mGamePolicy.toString());
    }

    @Test
    public void perAppProfileIsReleasedWhenAnotherProcessResumes() throws Exception {
        start(null);
        // Profile format is number=value pairs joined by ';'; here 1 and 9 come out as
        // cpu_maxprofile and ddr_minprofile.
        profile("com.example.mail", "1=1200000;9=400000");
        send(ACTIVITY, "com.example.mail", "resume", null);
        assertEquals("{cpu_maxprofile=1200000, ddr_minprofile=400000}", nodes());
        send(ACTIVITY, "com.example.other", "resume", null);
        // The stub deletes node files that did not exist before their first write, so a full
        // release leaves the folder empty.
        assertEquals("{}", nodes());
    }

    @Test
    public void processRecordIsReleasedOnPauseOnlyWithTheScreenOff() throws Exception {
        start(null);
        profile("com.example.mail", "2=900000");
        send(ACTIVITY, "com.example.mail", "resume", null);
        send(ACTIVITY, "com.example.mail", "pause", null);
        // With the screen still on, a pause leaves the process's nodes as they are.
        assertEquals("{cpu_minprofile=900000}", nodes());
        screenOn(false);
        send(ACTIVITY, "com.example.mail", "pause", null);
        assertEquals("{}", nodes());
    }

    @Test
    public void perActivityProfileIsReleasedOnPause() throws Exception {
        start(null);
        profile("com.example.app.Main", "13=300000");
        send(ACTIVITY, "com.example.app", "resume", null);
        // Both the activity broadcast and the stack broadcast are sent before the activity profile
        // is checked.
        send(STACK, "com.example.app", "resume", null);
        assertEquals("{gpu_minprofile=300000}", nodes());
        send(ACTIVITY, "com.example.app", "pause", null);
        assertEquals("{}", nodes());
    }

    @Test
    public void profileWithoutSeparatorsGivesNoPolicy() {
        start(null);
        // A profile with no '=' in it gives no policy at all, so the lookup returns null.
        profile("com.example.mail", "1;9");
        assertNull(PmqosService.getPolicyFromName("com.example.mail", service, null));
    }

    @Test
    public void benchmarkIsReleasedWhileTheBatteryIsHot() throws Exception {
        start(null);
        send(ACTIVITY, "com.example.benchmark", "resume", null);
        // The benchmark gets nodes although it has no stored profile, so they come from a policy
        // built into the service.
        assertEquals("{benchmark_profile=3, ipps_policy=13}", nodes());
        // Battery broadcasts carry no process, class or state; only the motion extra tells high
        // temperature from low.
        send(BATTERY, null, null, "BatteryTemperatureHigh");
        assertEquals("{}", nodes());
        send(BATTERY, null, null, "BatteryTemperatureLow");
        assertEquals("{benchmark_profile=3, ipps_policy=13}", nodes());
    }

    @Test
    public void benchmarkResumingWhileHotGetsNothing() throws Exception {
        start(null);
        send(BATTERY, null, null, "BatteryTemperatureHigh");
        send(ACTIVITY, "com.example.benchmark", "resume", null);
        assertEquals("{}", nodes());
    }

    @Test
    public void browserSavingPolicyIsReleasedWhenAPageStarts() throws Exception {
        start(null);
        profile("com.example.app.Main", "13=300000");
        send(ACTIVITY, "com.example.app", "resume", null);
        send(WEBVIEW, "com.android.browser", "resume", "resume");
        // The app's gpu_minprofile is gone here, so the browser policy replaces the resumed app's
        // profile rather than adding to it.
        assertEquals("{browser_profile=4, ipps_policy=5}", nodes());
        send(WEBVIEW, "com.android.browser", "resume", "onPageStarted");
        assertEquals("{}", nodes());
    }

    @Test
    public void browserGetsNothingInPowerSave() throws Exception {
        // Every IPowerManager call answers true, so the service sees power save mode on; the
        // binder is registered before start so that the service's PowerManager uses it.
        ShadowServiceManager.addBinderService(Context.POWER_SERVICE, IPowerManager.class,
                (IPowerManager) Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
                        new Class<?>[] { IPowerManager.class }, (proxy, method, args) -> true));
        start(null);
        send(WEBVIEW, "com.android.browser", "resume", "resume");
        assertEquals("{}", nodes());
    }

    @Test
    public void launcherScrollingIsReleasedAtTheEndAndPageMovesDuringADragChangeNothing() throws Exception {
        start(null);
        String launcher = "com.huawei.android.launcher";
        String scrolling = "{cpu_minprofile=1000000, ddr_minprofile=360000, gpu_minprofile=240000}";
        send(LAUNCHER, launcher, "resume", "onDragStart");
        assertEquals(scrolling, nodes());
        send(LAUNCHER, launcher, "resume", "onPageEndMoving");
        // A page move that ends during a drag keeps the scrolling nodes; only the end of the drag
        // releases them.
        assertEquals(scrolling, nodes());
        send(LAUNCHER, launcher, "resume", "onDragEnd");
        assertEquals("{}", nodes());
        send(LAUNCHER, launcher, "resume", "onPageBeginMoving");
        assertEquals(scrolling, nodes());
        send(LAUNCHER, launcher, "resume", "onPageEndMoving");
        assertEquals("{}", nodes());
    }

    @Test
    public void gamesGetTheFrameRateLineByPatternOrByGlSurface() throws Exception {
        start(null);
        send(GLSURFACE, "com.example.cube", "resume", null);
        // An unknown process gets the game policy by the GL surface broadcast alone.
        assertEquals("{cpu_frc_profile=2, ipps_policy=6}", nodes());
        send(ACTIVITY, "com.example.other", "resume", null);
        assertEquals("{}", nodes());
        send(ACTIVITY, "com.rovio.example", "resume", null);
        // A process matching a game pattern gets the same nodes from an ordinary resume.
        assertEquals("{cpu_frc_profile=2, ipps_policy=6}", nodes());
    }

    @Test
    public void documentReadersGetTheirPolicy() throws Exception {
        start(null);
        send(ACTIVITY, "com.anyview.reader", "resume", null);
        assertEquals("{cpu_number_max=2, ipps_policy=3}", nodes());
    }

    @Test
    public void activityStackPolicyNeedsTheScreenOn() throws Exception {
        start(null);
        screenOn(false);
        send(STACK, "com.example.app", "resume", null);
        assertEquals("{}", nodes());
        screenOn(true);
        send(STACK, "com.example.app", "resume", null);
        assertEquals("{cpu_minprofile=800000, ddr_minprofile=360000}", nodes());
    }

    @Test
    public void nullPolicyWritesNothingEvenByGlSurface() throws Exception {
        start(null);
        // The CTS stub process maps to a null policy, and the GL surface broadcast that follows
        // doesn't turn it into a game either.
        send(ACTIVITY, "com.android.cts.stub", "resume", null);
        send(GLSURFACE, "com.android.cts.stub", "resume", null);
        assertEquals("{}", nodes());
    }

    @Test
    public void lcdBacklightIsSetToAPercentageAndGivenBack() throws Exception {
        // The node already holds 200 before the service starts, so the stub remembers 200 at its
        // first write.
        Files.writeString(new File(folder.getRoot(), "lcd_backlight").toPath(), "200");
        start(null);
        profile("com.example.video", "20=50");
        send(ACTIVITY, "com.example.video", "resume", null);
        // Profile value 50 is a percentage: 50% of the 200 held gives 100.
        assertEquals("{lcd_backlight=100}", nodes());
        send(ACTIVITY, "com.example.other", "resume", null);
        // On release, the stub writes back the 200 it remembered instead of deleting the file.
        assertEquals("{lcd_backlight=200}", nodes());
    }

    @Test
    public void commandsLackingAnExtraOrAnActionChangeNothing() throws Exception {
        ServiceController<PmqosService> controller = start(null);
        // Each broadcast lacks exactly one of process, class or state.
        app.sendBroadcast(intent(ACTIVITY, null, "com.anyview.reader.Main", "resume", null));
        app.sendBroadcast(intent(ACTIVITY, "com.anyview.reader", null, "resume", null));
        app.sendBroadcast(intent(ACTIVITY, "com.anyview.reader", "com.anyview.reader.Main", null, null));
        // The controller was built with a null intent, so this command has no action at all.
        controller.startCommand(0, 1);
        idle();
        assertEquals("{}", nodes());
    }

    @Test
    public void commandHandedToTheServiceAtItsStartIsCarriedOut() throws Exception {
        // The intent given to buildService is the one startCommand hands to onStartCommand, so
        // that command is carried out like a broadcast.
        start(intent(ACTIVITY, "com.anyview.reader", "com.anyview.reader.Main", "resume", null)).startCommand(0, 1);
        idle();
        assertEquals("{cpu_number_max=2, ipps_policy=3}", nodes());
    }

    @Test
    @Config(instrumentedPackages = "com.huawei.pmqos") // a sandbox of its own, where no service has set up the patterns
    public void lookupBeforeStartUpStartsTheServiceWithACopyOfTheCommand() {
        Intent command = intent(ACTIVITY, "com.anyview.reader", "com.anyview.reader.Main", "resume", null);
        // Before any service has started, the lookup returns null and asks the given context to
        // start the service with the command.
        assertNull(PmqosService.getPolicyFromName("com.anyview.reader", app, command));
        Intent started = shadowOf(app).getNextStartedService();
        // The started intent names the service's class and carries the command's action and its
        // three string extras.
        assertEquals(PmqosService.class.getName(), started.getComponent().getClassName());
        assertEquals(ACTIVITY, started.getAction());
        assertEquals("com.anyview.reader", started.getStringExtra("currentProcess"));
        assertEquals("com.anyview.reader.Main", started.getStringExtra("currentClass"));
        assertEquals("resume", started.getStringExtra("activityState"));
    }
}
