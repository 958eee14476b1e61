package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in Robolectric as Android does (the Application, its scheduled job, then
 * the launcher activity, and the services it starts), with the provider stand-ins installed, until
 * "quit" or the end of standard input. It plays the device and its user only, through commands on
 * standard input:
 *
 *   tap ID [I]        click the view with that name (on the dialog on top, else the screen); I counts
 *                     among the shown views of that name, from 0
 *   type ID TEXT      set the text of that field
 *   check ID on|off [I]  tick or untick that check box
 *   pick ID N [I]     pick entry N of that spinner
 *   tab N             open tab N of the tab widget on screen
 *   date YYYY-MM-DD   set the date of the date picker on top
 *   menu ID           pick that options-menu item, if shown and enabled
 *   button positive|negative|neutral   press that button of the dialog on top
 *   item N            pick entry N of the list dialog on top
 *   answer FILE       answer the activity started for a result (an image picker) with that file
 *   back              the back key
 *   usb on|off        plug USB (with debugging on) or unplug it
 *   intent ACTION URI open an activity as another app would (e.g. android.intent.action.EDIT
 *                     content://com.android.contacts/raw_contacts/1)
 *   seed FILE         add contacts, calendars and events to the providers (see README)
 *   shot FILE.png     save a picture of the screen
 *   quit
 *
 * With APP_UPDATED_FROM=VERSION the device starts as updated from that older version.
 *
 * The texts on screen are printed whenever they change (disabled views marked, spinners with their
 * selected entry), as are toasts, notifications posted and removed, the options menu when it opens
 * and activities started for a result; with APP_LOG set, the app's log goes to standard error. A
 * view without an id is named by its hint (_ for spaces), a spinner without one "spinner".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
    Application app;
    String lastScreen = "";
    int toasts;
    boolean menuOpened;
    Map<String, String> notifications = new HashMap<>();
    ShadowActivity.IntentForResult pendingResult;

    @Test
    public void run() throws Exception {
        // The device's log, which the logcat stand-in (stubs/bin/logcat) prints; with APP_LOG, on
        // standard error too.
        OutputStream log = new FileOutputStream(System.getenv().getOrDefault("DEVICE_LOG", "target/device.log"));
        ShadowLog.stream = new PrintStream(System.getenv("APP_LOG") == null ? log : new OutputStream() {
            public void write(int b) throws IOException {
                log.write(b);
                System.err.write(b);
            }
        }, true);
        app = RuntimeEnvironment.getApplication();
        // Host discovery probes this machine rather than the network's broadcast address. A device
        // updated from an older version keeps that version's settings.
        android.content.SharedPreferences.Editor settings = app.getSharedPreferences("BirdieSync", Context.MODE_PRIVATE).edit()
                .putString("discoveryAddress", "127.0.0.1");
        if (System.getenv("APP_UPDATED_FROM") != null)
            settings.putString("version", System.getenv("APP_UPDATED_FROM"));
        settings.commit();
        Device.powerOn(app);
        start(new Intent(Intent.ACTION_MAIN).setClassName(app, "com.lanreto.birdiesync.synchronizer.MainActivity"));
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null;)
                    commands.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(now - last, 0)));
            last = now;
            Device.runStartedServices(app);
            followActivities();
            printScreen();
            printToastsAndMenu();
            printNotifications();
            String command = commands.poll(20, TimeUnit.MILLISECONDS);
            if (command == null || command.trim().isEmpty() || command.startsWith("#"))
                continue;
            System.out.println("> " + command);
            if (command.trim().equals("quit"))
                break;
            try {
                execute(command.trim());
            } catch (Exception e) {
                System.out.println("ERROR: " + e);
            }
        }
        System.exit(0);
    }

    Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    void start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!activities.isEmpty())
            activities.get(activities.size() - 1).pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Window window = controller.get().getWindow();
        Window.Callback callback = window.getCallback();
        // Notes when the activity's options menu opens, which the device would draw.
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(), new Class<?>[] {Window.Callback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onMenuOpened") && (Integer) args[0] == Window.FEATURE_OPTIONS_PANEL)
                        menuOpened = true;
                    try {
                        return method.invoke(callback, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        activities.add(controller);
    }

    /** Opens the activities the app started and closes those that finished. */
    void followActivities() throws Exception {
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        if (started == null && !activities.isEmpty())
            started = Shadows.shadowOf(top()).getNextStartedActivity();
        if (started != null && started.getComponent() != null)
            start(started);
        else if (started != null && started.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
            Shadows.shadowOf(top()).getNextStartedActivityForResult();
            Device.answerPermissionRequest(top());
        } else if (started != null) {
            // Another app's activity, which this device doesn't hold: an image picker is answered
            // with the answer command.
            pendingResult = Shadows.shadowOf(top()).getNextStartedActivityForResult();
            System.out.println("--- started " + started.getAction() + " " + started.getType()
                    + (pendingResult != null ? ", waiting for a result (answer FILE)" : ""));
        }
        while (!activities.isEmpty() && top().isFinishing()) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
            if (!activities.isEmpty())
                activities.get(activities.size() - 1).resume();
        }
    }

    /** The dialog showing on top of the activity on top, if any. */
    Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity))
                owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == top())
                return shown.get(i);
        }
        return null;
    }

    /** Shown view number index with that name (see nameOf), on the dialog on top or the screen. */
    View find(String name, int index, boolean acting) {
        List<View> named = new ArrayList<>();
        withName(screenRoot(), name, named);
        List<View> shown = new ArrayList<>();
        for (View view : named)
            if (view.isShown())
                shown.add(view);
        if (index >= shown.size())
            throw new IllegalArgumentException(named.size() > shown.size() ? "View " + name + " is hidden" : "No view " + name);
        View view = shown.get(index);
        if (acting && !view.isEnabled())
            throw new IllegalArgumentException("View " + name + " is disabled");
        return view;
    }

    void withName(View view, String name, List<View> found) {
        if (name.equals(nameOf(view)))
            found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            withName(((ViewGroup) view).getChildAt(i), name, found);
    }

    static int index(String[] words, int at) {
        return words.length > at ? Integer.parseInt(words[at]) : 0;
    }

    void execute(String command) throws Exception {
        String[] words = command.split("\\s+", words(command));
        switch (words[0]) {
            case "tap":
                find(words[1], index(words, 2), true).performClick();
                break;
            case "type":
                ((EditText) find(words[1], 0, true)).setText(words.length > 2 ? words[2] : "");
                break;
            case "check":
                ((CheckBox) find(words[1], index(words, 3), true)).setChecked(words[2].equals("on"));
                break;
            case "pick": {
                Spinner spinner = (Spinner) find(words[1], index(words, 3), true);
                int entry = Integer.parseInt(words[2]);
                if (entry >= spinner.getCount())
                    throw new IllegalArgumentException("No entry " + entry);
                spinner.setSelection(entry);
                break;
            }
            case "tab": {
                TabWidget tabs = (TabWidget) find("tabs", 0, false);
                int tab = Integer.parseInt(words[1]);
                if (tab >= tabs.getTabCount() || !tabs.getChildTabViewAt(tab).isShown())
                    throw new IllegalArgumentException("No tab " + tab + " shown");
                tabs.getChildTabViewAt(tab).performClick();
                break;
            }
            case "date": {
                if (!(topDialog() instanceof DatePickerDialog))
                    throw new IllegalArgumentException("No date picker");
                String[] date = words[1].split("-");
                ((DatePickerDialog) topDialog()).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
                break;
            }
            case "menu": {
                MenuItem item = optionsMenu().findItem(app.getResources().getIdentifier(words[1], "id", app.getPackageName()));
                if (item == null || !item.isVisible() || !item.isEnabled())
                    throw new IllegalArgumentException("No menu item " + words[1] + " shown");
                top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                break;
            }
            case "button": {
                Dialog dialog = topDialog();
                if (dialog instanceof AlertDialog) {
                    int which = words[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
                            : words[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                    View button = ((AlertDialog) dialog).getButton(which);
                    if (button == null || !button.isShown())
                        throw new IllegalArgumentException("No " + words[1] + " button");
                    button.performClick();
                } else
                    find(words[1] + "_button", 0, true).performClick();
                break;
            }
            case "item": {
                Dialog dialog = topDialog();
                int item = Integer.parseInt(words[1]);
                if (!(dialog instanceof AlertDialog) || ((AlertDialog) dialog).getListView() == null
                        || item >= ((AlertDialog) dialog).getListView().getCount())
                    throw new IllegalArgumentException("No item " + item);
                Shadows.shadowOf((AlertDialog) dialog).clickOnItem(item);
                break;
            }
            case "answer": {
                if (pendingResult == null)
                    throw new IllegalArgumentException("No activity waits for a result");
                Intent result = new Intent().setData(Uri.fromFile(new java.io.File(words[1]).getAbsoluteFile()));
                Shadows.shadowOf(top()).receiveResult(pendingResult.intent, Activity.RESULT_OK, result);
                pendingResult = null;
                break;
            }
            case "back": {
                Dialog dialog = topDialog();
                if (dialog != null)
                    dialog.onBackPressed();
                else
                    top().onBackPressed();
                break;
            }
            case "usb":
                Device.plugUsb(app, words[1].equals("on"));
                break;
            case "intent":
                Intent intent = new Intent(words[1]).setDataAndType(Uri.parse(words[2]), app.getContentResolver().getType(Uri.parse(words[2])));
                intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
                start(intent);
                break;
            case "seed":
                seed(app, words[1]);
                break;
            case "shot":
                shot(words[1]);
                break;
            default:
                System.out.println("Unknown command " + words[0]);
        }
    }

    /** How many words a command has: the last one of type takes the rest of the line. */
    static int words(String command) {
        return command.startsWith("type ") ? 3 : 0;
    }

    /** The activity's options menu as the device builds it when it opens. */
    Menu optionsMenu() {
        Menu menu = new PopupMenu(top(), top().getWindow().getDecorView()).getMenu();
        top().onCreateOptionsMenu(menu);
        top().onPrepareOptionsMenu(menu);
        return menu;
    }

    void printToastsAndMenu() {
        for (; toasts < ShadowToast.shownToastCount(); toasts++)
            System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
        if (menuOpened) {
            menuOpened = false;
            top().closeOptionsMenu();
            StringBuilder items = new StringBuilder("--- options menu\n");
            Menu menu = optionsMenu();
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).isVisible())
                    items.append("  ").append(nameOf(menu.getItem(i).getItemId())).append(": ").append(menu.getItem(i).getTitle())
                            .append(menu.getItem(i).isEnabled() ? "" : " (disabled)").append('\n');
            System.out.print(items);
        }
    }

    /** Notes each notification the app posts, and each one removed, as the status bar shows them. */
    void printNotifications() {
        Map<String, String> shown = new HashMap<>();
        for (StatusBarNotification posted : Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
            shown.put(posted.getTag() + "/" + posted.getId(), posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Map.Entry<String, String> notification : shown.entrySet())
            if (!notification.getValue().equals(notifications.get(notification.getKey())))
                System.out.println("--- notification: " + notification.getValue());
        for (Map.Entry<String, String> notification : notifications.entrySet())
            if (!shown.containsKey(notification.getKey()))
                System.out.println("--- notification removed: " + notification.getValue());
        notifications = shown;
    }

    /**
     * Lines of the seed file:
     *   contact|ACCOUNT NAME|ACCOUNT TYPE|FIRST|LAST|PHONE|EMAIL
     *   calendar|ACCOUNT NAME|ACCOUNT TYPE|NAME
     *   event|CALENDAR NAME|yyyy-MM-dd HH:mm|yyyy-MM-dd HH:mm|TITLE
     */
    public static void seed(Application app, String file) throws Exception {
        HashMap<String, Long> calendars = new HashMap<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] f = line.split("\\|", -1);
            // An account that holds contacts or calendars is one of the device's accounts.
            if (!f[0].equals("event") && !f[1].isEmpty() && !Arrays.asList(AccountManager.get(app).getAccounts()).contains(new Account(f[1], f[2])))
                Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account(f[1], f[2]));
            if (f[0].equals("contact")) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue("account_name", f[1]).withValue("account_type", f[2]).build());
                ops.add(data("vnd.android.cursor.item/name").withValue("data2", f[3]).withValue("data3", f[4])
                        .withValue("data1", (f[3] + " " + f[4]).trim()).build());
                ops.add(data("vnd.android.cursor.item/phone_v2").withValue("data1", f[5]).withValue("data2", 2).build());
                ops.add(data("vnd.android.cursor.item/email_v2").withValue("data1", f[6]).withValue("data2", 1).build());
                app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } else if (f[0].equals("calendar")) {
                ContentValues values = new ContentValues();
                values.put("account_name", f[1]);
                values.put("account_type", f[2]);
                values.put("name", f[3]);
                values.put("calendar_displayName", f[3]);
                values.put("calendar_color", 0xff1e88e5);
                values.put("calendar_access_level", 700);
                values.put("ownerAccount", f[1]);
                Uri uri = app.getContentResolver().insert(Uri.parse("content://" + CalendarProviderStub.AUTHORITY + "/calendars"), values);
                calendars.put(f[3], Long.parseLong(uri.getLastPathSegment()));
            } else if (f[0].equals("event")) {
                ContentValues values = new ContentValues();
                values.put("calendar_id", calendars.get(f[1]));
                values.put("dtstart", format.parse(f[2]).getTime());
                values.put("dtend", format.parse(f[3]).getTime());
                values.put("title", f[4]);
                values.put("eventTimezone", java.util.TimeZone.getDefault().getID());
                app.getContentResolver().insert(Uri.parse("content://" + CalendarProviderStub.AUTHORITY + "/events"), values);
            }
        }
        System.out.println("Seeded from " + file);
    }

    static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0).withValue("mimetype", mimeType);
    }

    View screenRoot() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    void shot(String file) throws Exception {
        View root = screenRoot();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffffffff);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    void collect(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String name = nameOf(view);
        String disabled = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            screen.append("  ").append(name).append(": ").append(spinner.getSelectedItem()).append(disabled).append("  (entries:");
            for (int i = 0; i < spinner.getCount(); i++)
                screen.append(i == 0 ? " " : " | ").append(spinner.getItemAtPosition(i));
            screen.append(")\n");
            return;
        }
        boolean hinted = view instanceof EditText && ((TextView) view).getHint() != null;
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || hinted || view instanceof CheckBox)) {
            String mark = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
            screen.append("  ").append(name.isEmpty() ? "" : name + ": ").append(mark).append(((TextView) view).getText()).append(disabled).append('\n');
        } else if (view instanceof ImageButton && !name.isEmpty())
            screen.append("  ").append(name).append(": (").append(view.getContentDescription()).append(")").append(disabled).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), screen);
    }

    /** A view's id name; without an id, a text field's hint (_ for spaces), or "spinner". */
    String nameOf(View view) {
        if (view.getId() > 0 && !nameOf(view.getId()).isEmpty())
            return nameOf(view.getId());
        if (view instanceof EditText && ((TextView) view).getHint() != null)
            return ((TextView) view).getHint().toString().replace(' ', '_');
        return view instanceof Spinner ? "spinner" : "";
    }

    String nameOf(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "";
        }
    }

    void printScreen() {
        if (activities.isEmpty())
            return;
        StringBuilder screen = new StringBuilder("--- " + top().getClass().getSimpleName() + "\n");
        collect(top().getWindow().getDecorView(), screen);
        Dialog dialog = topDialog();
        if (dialog != null) {
            screen.append("--- dialog\n");
            collect(dialog.getWindow().getDecorView(), screen);
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                android.widget.ListAdapter items = ((AlertDialog) dialog).getListView().getAdapter();
                for (int i = 0; items != null && i < items.getCount(); i++)
                    screen.append("  item ").append(i).append(": ").append(items.getItem(i)).append('\n');
            }
        }
        String text = screen.toString();
        if (!text.equals(lastScreen)) {
            System.out.print(text);
            System.out.flush();
            lastScreen = text;
        }
    }
}
