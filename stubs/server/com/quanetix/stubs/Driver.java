/*
 * The start's driver: plays the Android host's part, and no more, for a run of the app under
 * Robolectric. It launches MainActivity from the launcher as on a fresh install (the props file
 * holds only what the app's first run writes, with base_url pointing at the stub server), starts
 * the activities the app asks for and hands their results back, runs the app's services when the
 * app starts or binds them, stands in for other apps (share targets, a speech recognizer), and reads
 * commands from stdin (see README, "## Start").
 * Start runs it through JUnit; its name doesn't end in Test, so the test run leaves it out.
 */
package com.quanetix.stubs;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.fcm.MyFirebaseMessagingService;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.BlockingQueue;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DriverWebView.class)
public class Driver {
	/** Tablet screen for --tablet: the app's tablet mode needs a long side of 5.5 inches. */
	static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";

	/** One activity of the back stack, and the activity that started it for a result with requestCode (null: started with no result asked). */
	static class Screen {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final int requestCode;
		/** Stopped under a screen that has shown (else only paused, or shown). */
		boolean stopped;
		/** Its activity is created (one below the last of a stack of intents is created when the user comes back to it). */
		boolean created;

		Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}

		Activity activity() {
			return controller.get();
		}
	}

	private final List<Screen> stack = new ArrayList<>();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/** The screen waiting for the speech recognizer's words, and the intent it asked with. */
	private Screen listener;
	private Intent listenIntent;
	private Application app;
	private int toastsSeen;
	/** The notifications posted when the screen was last printed. */
	private List<Notification> notifications = new ArrayList<>();
	/** The pages that ran a script calling alert (a javascript: URL the app loaded), in the order they ran it, not yet answered. */
	private final List<WebView> alerting = new ArrayList<>();

	@Test
	public void run() throws Exception {
		if (Boolean.getBoolean("driver.tablet"))
			RuntimeEnvironment.setQualifiers(TABLET);
		app = RuntimeEnvironment.getApplication();
		// The host's parts: free space on the storage, the device's id, the app's services, the store's billing
		// service (a device with the Play Store), and the settings of this install.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d2c0ffee42");
		registerServices();
		// unbinding a service doesn't call the connection's onServiceDisconnected (only the service's end does)
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		registerOtherApps();
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billing.setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "InAppBillingService"), new Binder());
		PropsLoader props = PropsLoader.getProperties(app);
		props.setBaseUrl(app, System.getProperty("driver.base_url"));
		if (Boolean.getBoolean("driver.medl"))
			props.setProperty(PropsLoader.Property.inventory_id, "medl"); // the Medline app build's resources
		props.save(app);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch(launcher, -1, true);
		settle(20);
		print();

		@SuppressWarnings("unchecked")
		BlockingQueue<String> in = (BlockingQueue<String>) System.getProperties().get("driver.commands");
		while (in != null) {
			String line = in.take().trim();
			if (line.isEmpty())
				continue;
			System.out.println("> " + line);
			if (line.equals("quit"))
				break;
			try {
				if (command(line))
					settle(20);
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			print();
		}
		while (!stack.isEmpty())
			pop(stack.size() - 1, false);
	}

	/** Runs one command; false if nothing needs to settle. */
	private boolean command(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
			case "tap":
				tap(arg);
				return true;
			case "type": {
				String[] f = arg.split("\\s+", 2);
				View v = findById(root(), f[0]);
				if (!(v instanceof EditText))
					throw new IllegalArgumentException("no field " + f[0]);
				((EditText) v).setText(f.length > 1 ? f[1] : "");
				return true;
			}
			case "back": {
				Dialog d = topDialog();
				if (d != null)
					d.onBackPressed();
				else {
					// The back key as the device sends it: down and up, through the activity's key handling.
					top().activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					top().activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
				return true;
			}
			case "menu":
				menu(arg);
				return true;
			case "drawer":
				drawer(arg);
				return true;
			case "wait":
				settle((int) (Double.parseDouble(arg) * 10));
				return false;
			case "push":
				push(arg);
				return true;
			case "notification":
				openNotification();
				return true;
			case "link":
				link(arg);
				return true;
			case "form":
				form(arg);
				return true;
			case "say":
				say(arg);
				return true;
			case "shot":
				shot(arg);
				return false;
			case "alert":
				alert(arg);
				return true;
			case "copy":
				copy(arg);
				return true;
			case "enter":
				enter(arg);
				return true;
			default:
				System.out.println("! commands: tap <text|id>, type <id> <text>, back, menu <item>, drawer <item>, "
						+ "push <action> [text], notification, link <url>, wait <seconds>, shot <file.png>, quit, "
						+ "alert <text>, copy <text>, enter <id>, say <words>, form <name=value ...>");
				return false;
		}
	}

	// ---- activities and services (the host's part) ----------------------------------------------

	private Screen top() {
		return stack.get(stack.size() - 1);
	}

	/**
	 * Starts the activity an intent names (requestCode: the top screen asked for its result; -1: no result asked);
	 * create: false for an activity below the last of a stack of intents, which the device creates only when the
	 * user comes back to it.
	 */
	private void launch(Intent intent, int requestCode, boolean create) {
		Class<? extends Activity> cls = activityClass(intent);
		if (cls == null) {
			outside(intent);
			return;
		}
		int flags = intent.getFlags();
		boolean clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
		boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		for (int i = stack.size() - 1; i >= 0; i--) {
			boolean same = stack.get(i).activity().getClass() == cls;
			if (clearTask || (clearTop && same))
				while (stack.size() > i)
					pop(stack.size() - 1, false);
		}
		// the screen below, unless it is not created yet (it then waits, as it is, until the user comes back to it)
		Screen below = stack.isEmpty() || !top().created ? null : top();
		Activity caller = requestCode < 0 || below == null ? null : below.activity();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		shadowOf(c.get()).setIsTaskRoot(stack.isEmpty());
		Screen screen = new Screen(c, caller, requestCode);
		stack.add(screen);
		if (!create)
			return;
		// An activity that finishes in onCreate goes on to no later step of its start, and the screen below,
		// only paused, resumes; it stops once the new screen has shown.
		if (below != null)
			below.controller.pause();
		if (show(screen) && below != null) {
			below.controller.stop();
			below.stopped = true;
		}
	}

	/** Creates a screen's activity and, unless it finishes as it is created, shows it; true if it shows. */
	private static boolean show(Screen s) {
		s.created = true;
		s.controller.create();
		if (s.activity().isFinishing())
			return false;
		s.controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		return true;
	}

	/**
	 * The request code of the activity started last (-1: a plain startActivity), as the instrumentation noted it
	 * beside the started intent.
	 */
	private static int requestCode() {
		Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
		ShadowActivity.IntentForResult started = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult");
		return started == null ? -1 : started.requestCode;
	}

	/** The component an intent names, or else the one the package manager resolves it to, as on the device. */
	private ComponentName component(Intent intent, boolean service) {
		if (intent.getComponent() != null)
			return intent.getComponent();
		PackageManager pm = app.getPackageManager();
		ResolveInfo ri = service ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
		ComponentInfo ci = ri == null ? null : service ? ri.serviceInfo : ri.activityInfo;
		return ci == null ? null : new ComponentName(ci.packageName, ci.name);
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		ComponentName cn = component(intent, false);
		if (cn == null || !cn.getPackageName().equals(app.getPackageName()))
			return null;
		try {
			return (Class<? extends Activity>) Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Removes screen i; a finished one hands its result to the screen that started it for one, and the screen below comes back. */
	private void pop(int i, boolean giveResult) {
		Screen s = stack.remove(i);
		Activity a = s.activity();
		int code = shadowOf(a).getResultCode();
		Intent data = shadowOf(a).getResultIntent();
		if (s.created && !a.isDestroyed())
			s.controller.pause().stop().destroy();
		if (giveResult && s.caller != null && !s.caller.isDestroyed())
			shadowOf(s.caller).internalCallDispatchActivityResult(null, s.requestCode, code, data);
		if (giveResult && i > 0 && i == stack.size()) {
			Screen below = stack.get(i - 1);
			if (!below.created)
				show(below);
			else if (!below.activity().isFinishing()) {
				// a stopped screen runs onRestart and onStart before onResume, as the device does; a paused one only resumes
				if (below.stopped)
					below.controller.restart();
				below.controller.resume();
				below.stopped = false;
			}
		}
	}

	/** The app's services, run when the app binds them (SyncView binds SyncService). */
	private void registerServices() throws Exception {
		PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		if (pi.services == null)
			return;
		for (ServiceInfo si : pi.services) {
			Class<?> cls = Class.forName(si.name);
			Intent intent = new Intent(app, cls);
			IBinder binder = service(cls).onBind(intent);
			if (binder != null)
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, si.name), binder);
		}
	}

	@SuppressWarnings("unchecked")
	private Service service(Class<?> cls) {
		Service s = services.get(cls);
		if (s == null) {
			s = Robolectric.buildService((Class<? extends Service>) cls).create().get();
			services.put(cls, s);
		}
		return s;
	}

	/** Other apps on the device: a mail app and a messaging app that take shared text and files, and a speech recognizer. */
	private void registerOtherApps() throws Exception {
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("*/*");
		otherApp("com.google.android.gm", "ComposeActivityGmail", "Gmail", send);
		otherApp("com.google.android.apps.messaging", "ShareIntentActivity", "Messaging", send);
		IntentFilter speech = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		speech.addCategory(Intent.CATEGORY_DEFAULT);
		otherApp("com.google.android.googlequicksearchbox", "VoiceSearchActivity", "Voice Search", speech);
	}

	private void otherApp(String pkg, String activity, String label, IntentFilter filter) {
		ComponentName cn = new ComponentName(pkg, pkg + "." + activity);
		ActivityInfo ai = shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
		ai.nonLocalizedLabel = label;
		ai.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addOrUpdateActivity(ai);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
	}

	/** An activity of another app: a share prints what the app handed on; the recognizer listens (say). */
	private void outside(Intent intent) {
		ComponentName cn = component(intent, false);
		System.out.println("[outside the app: " + (cn == null ? "no app for" : cn.getPackageName()) + " " + intent.getAction()
				+ (intent.getType() != null ? " " + intent.getType() : "") + (intent.getData() != null ? " " + intent.getDataString() : "") + "]");
		if (cn != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(intent.getAction())) {
			listener = top();
			listenIntent = intent;
			listener.controller.pause();
		}
		if (intent.getExtras() == null || !Intent.ACTION_SEND.equals(intent.getAction()))
			return;
		for (String key : intent.getExtras().keySet()) {
			Object v = intent.getExtras().get(key);
			System.out.println("  [" + key + "] " + (v instanceof Uri ? shared((Uri) v) : v));
		}
	}

	/** A shared file as the receiving app sees it: its name and size, asked of the app's provider. */
	private String shared(Uri uri) {
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			if (c == null || !c.moveToFirst())
				return uri + " (no such file)";
			return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " (" + c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) + " bytes)";
		}
	}

	/** The speech recognizer heard these words: its result goes to the screen that asked. */
	private void say(String words) {
		if (listener == null)
			throw new IllegalArgumentException("no speech recognizer is listening");
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(words)));
		shadowOf(listener.activity()).receiveResult(listenIntent, Activity.RESULT_OK, data);
		listener.controller.resume();
		listener = null;
	}

	/** Lets the app run: the main looper, its timers, worker threads; follows started activities. */
	private void settle(int rounds) throws Exception {
		for (int r = 0; r < rounds; r++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(60);
			for (boolean changed = true; changed;) {
				changed = false;
				for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; changed = true) {
					ComponentName cn = component(next, true);
					if (cn != null && cn.getPackageName().equals(app.getPackageName()))
						service(Class.forName(cn.getClassName())).onStartCommand(next, 0, 1);
				}
				for (int i = stack.size() - 1; i >= 0; i--)
					if (stack.get(i).activity().isFinishing() || stack.get(i).activity().isDestroyed()) {
						pop(i, true);
						changed = true;
						break;
					}
				if (!changed)
					for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; changed = true)
						launch(next, requestCode(), true);
				if (!changed)
					changed = browse();
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (stack.isEmpty()) {
				System.out.println("[the app has closed]");
				return;
			}
			frame();
		}
	}

	/** The display draws a frame of the screen: a view that scrolls or animates (a pager's page change) moves on in its draw. */
	private void frame() {
		View root = root();
		layout(root);
		Picture p = new Picture();
		root.draw(p.beginRecording(root.getWidth(), root.getHeight()));
		p.endRecording();
	}

	// ---- what is on the screen -------------------------------------------------------------------

	private Dialog topDialog() {
		Dialog top = null;
		Activity shown = stack.isEmpty() ? null : top().activity();
		// A dialog of an activity under the top one is hidden with its activity (gone with it once it is destroyed).
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && (activityOf(d) == null || activityOf(d) == shown))
				top = d;
		return top;
	}

	/** The activity a dialog was made for (its owner, or the activity under its context), or null. */
	private static Activity activityOf(Dialog d) {
		Context c = d.getOwnerActivity() != null ? d.getOwnerActivity() : d.getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper)
			c = ((ContextWrapper) c).getBaseContext();
		return c instanceof Activity ? (Activity) c : null;
	}

	private View root() {
		View popup = popup();
		if (popup != null)
			return popup;
		Dialog d = topDialog();
		return d != null ? d.getWindow().getDecorView() : top().activity().getWindow().getDecorView();
	}

	/** A drop-down list shown over the screen (a Spinner's choices), or null. */
	private View popup() {
		ListPopupWindow p = ShadowListPopupWindow.getLatestListPopupWindow();
		return p != null && p.isShowing() && p.getListView() != null ? p.getListView().getRootView() : null;
	}

	private void print() {
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (Toast t : toasts.subList(toastsSeen, toasts.size()))
			System.out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(t), "text"));
		toastsSeen = toasts.size();
		// each notification posted since, one that replaced an earlier one under its id too
		List<Notification> posted = new ArrayList<>(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
		for (Notification n : posted)
			if (notifications.stream().noneMatch(seen -> seen == n))
				System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		notifications = posted;
		if (stack.isEmpty())
			return;
		System.out.println("== " + top().activity().getClass().getSimpleName() + (topDialog() != null ? " (dialog)" : ""));
		layout(root());
		texts(root(), "  ");
		System.out.println("==");
		System.out.flush();
	}

	private void texts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = idName(v);
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			String kind = v instanceof EditText ? "[field " + id + "] " : v instanceof Button ? "[button] " : "";
			if (t != null && t.length() > 0 || v instanceof EditText)
				System.out.println(indent + kind + t);
		} else if (v instanceof WebView) {
			System.out.println(indent + "[web page " + pageUrl((WebView) v) + "]");
			pageForm((WebView) v, indent + "  ");
		}
		else if (v.isClickable() && id != null && !(v instanceof ViewGroup))
			System.out.println(indent + "[" + id + "]");
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				texts(g.getChildAt(i), indent);
		}
	}

	/** The first 300 characters of a page's text or script, as printed. */
	private static String shortened(String t) {
		return t.length() > 300 ? t.substring(0, 300) + "…" : t;
	}

	/** The words a page shows. */
	private static String words(String html) {
		return html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", " ").replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
	}

	private String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() == 0)
			return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return null;
		}
	}

	private void layout(View root) {
		int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
	}

	private View find(View v, String text) {
		return find(v, text, false);
	}

	/** With onScreen, only a view that shows on the screen (not one on another page of a pager). */
	private View find(View v, String text, boolean onScreen) {
		if (v.getVisibility() != View.VISIBLE || onScreen && !v.getGlobalVisibleRect(new Rect()))
			return null;
		if (v instanceof TextView && ((TextView) v).getText() != null && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text))
			return v;
		if (text.equals(idName(v)))
			return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text, onScreen);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	private View findById(View v, String id) {
		if (id.equals(idName(v)))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findById(((ViewGroup) v).getChildAt(i), id);
				if (f != null)
					return f;
			}
		return null;
	}

	// ---- the user's part ---------------------------------------------------------------------------

	/** Taps a view: a finger touches it where it shows (a list row further down is scrolled to first). */
	private void tap(String what) {
		View root = root();
		layout(root);
		View v = find(root, what, true);
		if (v == null && scrollTo(root, what)) {
			layout(root);
			v = find(root, what, true);
		}
		if (v == null)
			throw new IllegalArgumentException("nothing shows " + what);
		// A finger on the middle of the view: the window hands the touch to whichever view takes it.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A list row further down: scrolled to, as a user would. */
	private boolean scrollTo(View v, String what) {
		if (v instanceof AdapterView && v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect())) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int pos = 0; list.getAdapter() != null && pos < list.getAdapter().getCount(); pos++) {
				View row = list.getAdapter().getView(pos, null, (ViewGroup) list);
				if (find(row, what) != null) {
					list.setSelection(pos);
					return true;
				}
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (scrollTo(((ViewGroup) v).getChildAt(i), what))
					return true;
		return false;
	}

	/** Picks an options-menu item by title or id name ("home" is the up/drawer button). */
	private void menu(String what) {
		Activity a = top().activity();
		if (what.equals("home")) {
			a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			return;
		}
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			String id = item.getItemId() > 0 ? safeName(a, item.getItemId()) : null;
			if (item.isVisible() && (what.equalsIgnoreCase(String.valueOf(item.getTitle())) || what.equals(id))) {
				a.onOptionsItemSelected(item);
				return;
			}
		}
		throw new IllegalArgumentException("no menu item " + what);
	}

	private String safeName(Activity a, int id) {
		try {
			return a.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return null;
		}
	}

	/** Picks a drawer row by its text ("open" just opens the drawer). */
	private void drawer(String what) {
		Activity a = top().activity();
		ListView list = (ListView) a.findViewById(R.id.left_drawer);
		if (list == null)
			throw new IllegalArgumentException("this screen has no drawer");
		android.support.v4.widget.DrawerLayout dl = (android.support.v4.widget.DrawerLayout) a.findViewById(R.id.drawer_layout);
		dl.openDrawer(list);
		if (what.equals("open"))
			return;
		// A row further down is scrolled to first.
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++)
			if (find(list.getAdapter().getView(pos, null, list), what) != null) {
				list.setSelection(pos);
				break;
			}
		layout(a.getWindow().getDecorView());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (find(row, what) != null) {
				int pos = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		throw new IllegalArgumentException("no drawer item " + what);
	}

	/** Delivers a push message to the app's messaging service. */
	private void push(String arg) {
		String[] f = arg.split("\\s+", 2);
		Map<String, String> data = new HashMap<>();
		data.put("action", f[0]);
		if (f.length > 1)
			data.put("msg", f[1]);
		((MyFirebaseMessagingService) service(MyFirebaseMessagingService.class))
				.onMessageReceived(new RemoteMessage("driver", data, null));
	}

	/** Taps the latest notification: the host starts each intent its content intent holds, in order, with their flags. */
	private void openNotification() throws Exception {
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		if (posted.isEmpty())
			throw new IllegalArgumentException("no notification");
		Intent[] intents = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntents();
		for (int i = 0; i < intents.length; i++)
			launch(intents[i], -1, i == intents.length - 1);
	}

	/**
	 * A tap on a link in the page on the screen, the link as the page gives it (resolved against the page's URL):
	 * its WebViewClient decides, else the page loads it.
	 */
	private void link(String href) {
		WebView wv = webView(root());
		if (wv == null)
			throw new IllegalArgumentException("no web page on the screen");
		String url = href, base = pageUrl(wv);
		try {
			if (base != null)
				url = new URI(base).resolve(new URI(href)).toString();
		} catch (URISyntaxException e) {
			// not a URL to resolve: the link as it stands
		}
		WebViewClient client = shadowOf(wv).getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(wv, url))
			wv.loadUrl(url);
	}

	/**
	 * A page script's alert, from the oldest page in this window whose script calling alert is still waiting (pages
	 * no longer in it wait no more), else from the page on the screen: its chrome client takes it, else the WebView's
	 * own dialog shows it and its OK confirms it.
	 */
	private void alert(String message) {
		WebView wv = null;
		while (wv == null && !alerting.isEmpty()) {
			WebView w = alerting.remove(0);
			if (w.getRootView() == root())
				wv = w;
		}
		if (wv == null)
			wv = webView(root());
		if (wv == null)
			throw new IllegalArgumentException("no web page on the screen");
		WebChromeClient client = shadowOf(wv).getWebChromeClient();
		JsResult result = new JsResult(r -> { });
		if (client == null || !client.onJsAlert(wv, wv.getUrl(), message, result)) {
			System.out.println("[page alert] " + message);
			result.confirm();
		}
	}

	/** Another app puts text on the clipboard. */
	private void copy(String text) {
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
	}

	/** The keyboard's Enter/Done key on a field: the input method performs the field's editor action. */
	private void enter(String id) {
		View v = findById(root(), id);
		if (!(v instanceof EditText))
			throw new IllegalArgumentException("no field " + id);
		v.requestFocus();
		EditorInfo info = new EditorInfo();
		v.onCreateInputConnection(info).performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
	}

	/**
	 * The page on the screen (not one on another page of a pager); a WebView has no size or place here, so the spot
	 * where its parent's content starts (inside the parent's padding) must show.
	 */
	private WebView webView(View v) {
		ViewGroup p = v instanceof WebView ? (ViewGroup) v.getParent() : null;
		if (p != null && v.getVisibility() == View.VISIBLE
				&& p.getChildVisibleRect(v, new Rect(p.getPaddingLeft(), p.getPaddingTop(), p.getPaddingLeft() + 1, p.getPaddingTop() + 1), null))
			return (WebView) v;
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView f = webView(((ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}

	private void shot(String file) throws Exception {
		View root = root();
		layout(root);
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[saved " + file + "]");
	}

	// ---- the web views' part: what a browser does with the pages ----------------------------------

	private static final Pattern FORM = Pattern.compile("<form\\b([^>]*)>(.*?)</form>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern INPUT = Pattern.compile("<input\\b([^>]*)>", Pattern.CASE_INSENSITIVE);

	/** The page each web view shows: its URL and HTML. */
	private final Map<WebView, String[]> pages = new WeakHashMap<>();

	/** Does what the app asked of its web views (DriverWebView): loads their pages and runs their scripts. */
	private boolean browse() throws Exception {
		boolean any = false;
		for (DriverWebView.Load l; (l = DriverWebView.next()) != null; any = true)
			if (l.html != null)
				built(l.view, l.url, l.html);
			else if (l.url.startsWith("javascript:"))
				script(l.view, l.url.substring("javascript:".length()));
			else if (l.url.startsWith("http:") || l.url.startsWith("https:"))
				open(l.view, l.url, null, !l.back);
		return any;
	}

	/** A page load: the web view's client hears it start, the page comes from the server (post: a form's body), then it finishes. */
	private void open(WebView wv, String url, String post, boolean newEntry) throws Exception {
		WebViewClient client = shadowOf(wv).getWebViewClient();
		if (client != null)
			client.onPageStarted(wv, url, null);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (post != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String html = in == null ? "" : new String(StubServer.readAll(in), StandardCharsets.UTF_8);
		url = c.getURL().toString();
		pages.put(wv, new String[]{url, html});
		// A new page is a new history entry, unless it is the page shown already (a reload).
		WebBackForwardList h = wv.copyBackForwardList();
		if (newEntry && (h.getSize() == 0 || !h.getCurrentItem().getUrl().equals(url)))
			shadowOf(wv).pushEntryToHistory(url);
		if (client != null)
			client.onPageFinished(wv, url);
	}

	/** A page the app built (loadDataWithBaseURL): the web view's client hears it start and finish, as for a page from the server. */
	private void built(WebView wv, String baseUrl, String html) {
		String url = baseUrl == null || baseUrl.isEmpty() ? "about:blank" : baseUrl;
		WebViewClient client = shadowOf(wv).getWebViewClient();
		if (client != null)
			client.onPageStarted(wv, url, null);
		pages.put(wv, new String[]{url, html});
		if (client != null)
			client.onPageFinished(wv, url);
	}

	/**
	 * A javascript: URL the app loads: a call of a JavaScript interface object the app added, with the
	 * page's form data ($("form").serialize(), which needs the page's jQuery) or its HTML; other scripts
	 * are not run here, only printed.
	 */
	private void script(WebView wv, String code) throws Exception {
		Matcher m = Pattern.compile("\\s*(?:window\\.)?(\\w+)\\.(\\w+)\\((.*)\\);?\\s*", Pattern.DOTALL).matcher(code);
		Object target = m.matches() ? shadowOf(wv).getJavascriptInterface(m.group(1)) : null;
		if (target == null) {
			String script = code.trim();
			System.out.println("[page script] " + shortened(script));
			if (script.startsWith("alert("))
				alerting.add(wv);
			return;
		}
		String[] page = pages.containsKey(wv) ? pages.get(wv) : new String[]{"", ""};
		String arg = m.group(3), value;
		if (arg.contains(".serialize()")) {
			if (!page[1].toLowerCase().contains("jquery")) {
				System.out.println("[script error in " + page[0] + ": $ is not defined]");
				return;
			}
			Matcher f = FORM.matcher(page[1]);
			value = f.find() ? formData(f.group(2), new HashMap<>()) : "";
			if (arg.startsWith("decodeURIComponent("))
				value = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
		} else if (arg.contains("innerHTML")) {
			value = page[1].replaceFirst("(?is)^.*?<html\\b[^>]*>", "").replaceFirst("(?is)</html>.*$", "");
		} else {
			System.out.println("[script not run: " + code + "]");
			return;
		}
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(m.group(2)) && method.isAnnotationPresent(JavascriptInterface.class))
				method.invoke(target, value);
	}

	/** The user fills in the form of the page on the screen and submits it, e.g.  form email=a@b.org password=secret */
	private void form(String arg) throws Exception {
		WebView wv = webView(root());
		String[] page = wv == null ? null : pages.get(wv);
		if (page == null)
			throw new IllegalArgumentException("no web page on the screen");
		Matcher f = FORM.matcher(page[1]);
		if (!f.find())
			throw new IllegalArgumentException("the page has no form");
		Map<String, String> typed = new LinkedHashMap<>();
		for (Matcher m = Pattern.compile("(\\S+?)=(.*?)(?=\\s+\\S+=|\\s*$)").matcher(arg); m.find();)
			typed.put(m.group(1), m.group(2));
		String data = formData(f.group(2), typed);
		if (!typed.isEmpty())
			throw new IllegalArgumentException("the form has no field " + typed.keySet());
		String action = new URL(new URL(page[0]), attr(f.group(1), "action", "")).toString();
		if (attr(f.group(1), "method", "get").equalsIgnoreCase("post")) {
			open(wv, action, data, true);
			return;
		}
		String url = action.replaceFirst("[?#].*", "") + "?" + data;
		WebViewClient client = shadowOf(wv).getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(wv, url))
			open(wv, url, null, true);
	}

	/** The form's data as a browser sends it (urlencoded), the typed values in place of the page's (each taken from typed). */
	private String formData(String form, Map<String, String> typed) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Matcher i = INPUT.matcher(form); i.find();) {
			String type = attr(i.group(1), "type", "text").toLowerCase(), name = attr(i.group(1), "name", "");
			boolean unchecked = (type.equals("checkbox") || type.equals("radio")) && !i.group(1).matches("(?is).*\\bchecked\\b.*");
			if (name.isEmpty() || unchecked || type.matches("submit|button|reset|image|file") || i.group(1).matches("(?is).*\\bdisabled\\b.*"))
				continue;
			String value = typed.containsKey(name) ? typed.remove(name) : attr(i.group(1), "value", "");
			b.append(b.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		return b.toString();
	}

	private static String attr(String attrs, String name, String otherwise) {
		Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(attrs);
		return !m.find() ? otherwise : m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
	}

	private String pageUrl(WebView wv) {
		String[] page = pages.get(wv);
		return page != null ? page[0] : shadowOf(wv).getLastLoadedUrl();
	}

	/** The words of a loaded page, the words found in it (the current match of all), its links, and its form's fields and submit buttons. */
	private void pageForm(WebView wv, String indent) {
		String[] page = pages.get(wv);
		if (page == null)
			return;
		String text = words(page[1]);
		System.out.println(indent + shortened(text));
		DriverWebView finder = (DriverWebView) Shadow.extract(wv);
		if (finder.find != null && !finder.find.isEmpty()) {
			Matcher w = Pattern.compile(Pattern.quote(finder.find), Pattern.CASE_INSENSITIVE).matcher(text);
			int n = 0;
			while (w.find())
				n++;
			System.out.println(indent + "[find " + finder.find + ": " + (n == 0 ? "no matches" : Math.floorMod(finder.findSteps, n) + 1 + " of " + n) + "]");
		}
		for (Matcher m = Pattern.compile("<a [^>]*href=[\"']([^\"']*)").matcher(page[1]); m.find();)
			System.out.println(indent + "[link " + m.group(1).replace("&amp;", "&") + "]");
		Matcher f = FORM.matcher(page[1]);
		if (f.find())
			for (Matcher i = INPUT.matcher(f.group(2)); i.find();) {
				String type = attr(i.group(1), "type", "text").toLowerCase();
				if (type.equals("submit"))
					System.out.println(indent + "[form button] " + attr(i.group(1), "value", "Submit"));
				else if (!type.equals("hidden"))
					System.out.println(indent + "[form field " + attr(i.group(1), "name", "") + "] " + attr(i.group(1), "value", ""));
			}
	}
}
