package stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in Robolectric as Android does (the Application, its scheduled job, then
 * the launcher activity), with the provider stand-ins installed, until "quit" or the end of
 * standard input. It plays the device and its user only, through commands on standard input:
 *
 *   tap ID            click the view with that id name (on the screen or the dialog on top)
 *   type ID TEXT      set the text of that field
 *   check ID on|off   tick or untick that check box
 *   menu ID           pick that options-menu item
 *   button positive|negative|neutral   press that button of the dialog on top
 *   item N            pick entry N of the list dialog on top
 *   back              the back key
 *   usb on|off        plug USB (with debugging on) or unplug it
 *   intent ACTION URI open an activity as another app would (e.g. android.intent.action.EDIT
 *                     content://com.android.contacts/raw_contacts/1)
 *   seed FILE         add contacts, calendars and events to the providers (see README)
 *   shot FILE.png     save a picture of the screen
 *   quit
 *
 * The texts on screen are printed whenever they change; with APP_LOG set, the app's log goes to
 * standard error.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
    Application app;
    String lastScreen = "";

    @Test
    public void run() throws Exception {
        if (System.getenv("APP_LOG") != null)
            org.robolectric.shadows.ShadowLog.stream = System.err;
        app = RuntimeEnvironment.getApplication();
        // Host discovery probes this machine rather than the network's broadcast address.
        app.getSharedPreferences("BirdieSync", android.content.Context.MODE_PRIVATE).edit()
                .putString("discoveryAddress", "127.0.0.1").commit();
        Device.powerOn(app);
        start(new Intent(Intent.ACTION_MAIN).setClassName(app, "com.lanreto.birdiesync.synchronizer.MainActivity"));
        Device.answerPermissionRequest(top());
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
            followActivities();
            printScreen();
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
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Opens the activities the app started and closes those that finished. */
    void followActivities() throws Exception {
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        if (started == null && !activities.isEmpty())
            started = Shadows.shadowOf(top()).getNextStartedActivity();
        if (started != null && started.getComponent() != null)
            start(started);
        while (!activities.isEmpty() && top().isFinishing()) {
            activities.remove(activities.size() - 1).pause().stop().destroy();
            if (!activities.isEmpty())
                activities.get(activities.size() - 1).resume();
        }
    }

    Dialog topDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0)
            id = app.getResources().getIdentifier(idName, "id", "android");
        Dialog dialog = topDialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null)
            view = id != 0 ? top().findViewById(id) : withHint(top().getWindow().getDecorView(), idName.replace('_', ' '));
        if (view == null)
            throw new IllegalArgumentException("No view " + idName);
        return view;
    }

    void execute(String command) throws Exception {
        String[] words = command.split("\\s+", 3);
        switch (words[0]) {
            case "tap":
                find(words[1]).performClick();
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "check":
                ((CheckBox) find(words[1])).setChecked(words[2].equals("on"));
                break;
            case "menu":
                Shadows.shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(words[1], "id", app.getPackageName()));
                break;
            case "button": {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                int which = words[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : words[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                dialog.getButton(which).performClick();
                break;
            }
            case "item":
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(words[1]));
                break;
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

    /** A text field without an id, named by its hint with _ for spaces, as the screen prints it. */
    View withHint(View view, String hint) {
        if (view instanceof TextView && ((TextView) view).getHint() != null && hint.equals(((TextView) view).getHint().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withHint(((ViewGroup) view).getChildAt(i), hint);
            if (found != null)
                return found;
        }
        return null;
    }

    void collect(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        boolean hinted = view instanceof EditText && view.getId() <= 0 && ((TextView) view).getHint() != null;
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || hinted)) {
            String name = view.getId() > 0 ? nameOf(view.getId()) : hinted ? ((TextView) view).getHint().toString().replace(' ', '_') : "";
            String mark = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
            screen.append("  ").append(name.isEmpty() ? "" : name + ": ").append(mark).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), screen);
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
