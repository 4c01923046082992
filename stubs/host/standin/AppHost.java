/*
 * The start command: Robolectric stands for the phone. This starts the stand-ins, launches
 * MainActivity as a user would, plays the host's part (CallService's intents and the activities
 * the app starts), walks through linking, activation and a first chat, and for each page prints
 * the texts it shows and writes a picture of it to target/. It is no test: the test command does
 * not run it (see the README for its command).
 */
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.valnovel.phonecore.ShadowSession;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp")
public class AppHost {
    private Application app;
    private Host host;
    private Backend backend;

    @Test public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowSession.reset();
        Devices.install();
        backend = Backend.start();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Class<? extends android.app.Service> service = Class.forName("com.valnovel.mobile.caller.CallService").asSubclass(android.app.Service.class);
        host = new Host(app, service);
        Activity main = Robolectric.buildActivity(Class.forName("com.valnovel.mobile.caller.MainActivity").asSubclass(Activity.class)).setup().get();
        show(main, "start-chat");

        press(main, "我的");
        press(main, "连接");
        host.await(() -> shows(main, "连接就绪，请获取关联码"), 10_000);
        find(main.getWindow().getDecorView(), "本机 WhatsApp 号码").setText("8613800000000");
        press(main, "获取关联码");
        host.await(() -> shows(main, "关联窗口预计剩余"), 10_000);
        show(main, "mine-pairing");
        ShadowSession.confirmPairing(code(main));
        host.await(() -> shows(main, "账号已关联"), 10_000);

        press(main, "翻译服务设置");
        Activity settings = started();
        TextView label = find(settings.getWindow().getDecorView(), "一次性激活码 · 有效期 10 分钟");
        ((TextView) ((ViewGroup) label.getParent()).getChildAt(((ViewGroup) label.getParent()).indexOfChild(label) + 1)).setText(backend.issueCode());
        press(settings, "激活这台手机");
        host.await(() -> shows(settings, "已激活"), 10_000);
        show(settings, "settings");
        settings.finish();

        ShadowSession.customerText("14155550123@s.whatsapp.net", "Ms. Lee", "Hello, can you quote 500 units?");
        press(main, "聊天");
        host.await(() -> shows(main, "Ms. Lee"), 10_000);
        show(main, "chat-list");
        press(main, "通话");
        find(main.getWindow().getDecorView(), "客户号码").setText("14155550123");
        show(main, "call");
        host.stop();
    }

    private String code(Activity activity) throws Exception {
        java.lang.reflect.Field state = Class.forName("com.valnovel.mobile.caller.CallService").getDeclaredField("state");
        java.lang.reflect.Field current = Class.forName("com.valnovel.mobile.caller.CallService").getDeclaredField("current");
        state.setAccessible(true); current.setAccessible(true);
        return new JSONObject((String) state.get(current.get(null))).getString("code");
    }

    /** The activity the app asked to start, created as the system would. */
    private Activity started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    private void press(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new IllegalStateException("nothing shows " + text);
        view.performClick();
        host.await(() -> true, 0);
    }

    private static boolean shows(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text) != null; }

    /** The shown view whose text or hint is the given text, else the first that contains it. */
    public static TextView find(View root, String text) {
        TextView exact = find(root, text, true);
        return exact != null ? exact : find(root, text, false);
    }

    private static TextView find(View root, String text, boolean exact) {
        if (root instanceof TextView && root.isShown())
            for (CharSequence shown : new CharSequence[]{((TextView) root).getText(), ((TextView) root).getHint()})
                if (shown != null && (exact ? shown.toString().equals(text) : shown.toString().contains(text))) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        return null;
    }

    /** Prints the page's texts and writes its picture to target/NAME.png. */
    private void show(Activity activity, String name) throws Exception {
        host.await(() -> false, 400);
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("==== " + name + " ====\n" + texts);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
