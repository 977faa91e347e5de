package com.BrariLin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.BrariLin.assist.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Throwaway check (not to be kept): every manifest Activity starts, every layout inflates with the view types the code needs.
@RunWith(RobolectricTestRunner.class)
public class ScreensCheckTest {

    private static final String[] EXTRAS = {
            "home.Home password=pw", "home.LoginVerification password=pw", "home.Maintain content=维护中",
            "home.Chat user=u2 name=n2 b:mess=false", "home.ChatQuery user=u2 i:black=0 name=n2 head=h",
            "home.Voice name=n2 head=h i:state=0", "home.ForumQuery id=1 objectId=1 b:isAnswer=false",
            "home.UserHome user=u2", "home.Report user=u2",
            "home.UserSet head=h name=n gender=1 signature=s label=l ID=1", "home.HeadSet head=h",
            "home.Signature signature=s", "home.Background back=b", "home.NotificationQuery url=u id=1",
            "home.Teach title=t type=link", "home.TeachQuery title=t id=1 i:watch=0 content=c",
            "home.DocumentType type=t name=n", "home.DocumentQuery name=n type=t file=f url=u",
            "home.DocumentQueryNew name=n type=t file=f url=u", "home.QuestionQuery url=u",
            "home.ImageActivity image=http://127.0.0.1:1/a.png", "home.Web url=http://127.0.0.1:1/ b:black=false",
            "api.ApiAdsQuery name=n link=l image=i b:isWebView=false id=1", "api.ApiChatPrivateMain user1=a user2=b",
            "api.ApiChatRoomConfig id=1", "api.ApiChatRoomMain id=1 name=n", "api.ApiDocumentQuery id=1",
            "api.ApiEncryptTeach i:key=0", "api.ApiFeedbackQuery id=1", "api.ApiForum id=1 name=n",
            "api.ApiForumCheckQuery id=1", "api.ApiForumQuery id=1", "api.ApiForumSet id=1 money=0 b:isVip=false",
            "api.ApiGroupAdmin id=1", "api.ApiGroupChat id=1 name=n", "api.ApiGroupGag id=1", "api.ApiGroupMember id=1",
            "api.ApiGroupQuery id=1", "api.ApiHeadSet head=h user=u", "api.ApiKamiRecord type=vip",
            "api.ApiMailSet i:mailStyle=1", "api.ApiNotificationQuery title=t content=c id=1", "api.ApiPlateAdmin id=1",
            "api.ApiPlateSet id=1", "api.ApiPrizeCustomize id=1 name=n money=0",
            "api.ApiPrizeCustomizeQuery id=1 name=n num=1 type=1 unit=1 chance=1 title=t content=c",
            "api.ApiPrizeMoneyQuery id=1", "api.ApiPrizeSet id=1 name=n money=0", "api.ApiPrizeVipQuery id=1",
            "api.ApiRankingQuery id=1 name=n", "api.ApiRankingSet user=u num=1 id=1", "api.ApiReportQuery id=1",
            "api.ApiServiceOnlineMain user=u name=n", "api.ApiServiceRobotQuery id=1", "api.ApiShopQuery id=1",
            "api.ApiShopRecord id=1", "api.ApiStatisticConfig i:state=1", "api.ApiUserFans user=u",
            "api.ApiUserFollow user=u", "api.ApiUserLogoutQuery head=h user=u name=n content=c time=t id=1",
            "api.ApiUserQuery user=u", "api.ApiUserTitle user=u", "api.ApiUserTransfer user=u",
            "api.ApiVoteQuery id=1 name=n b:isStart=false", "api.ApiVoteSet id=1 name=n b:isStart=false",
            "api.ApiWebM1 id=1", "api.ApiWebM2 id=1", "api.ApiWebQuery id=1 type=m1",
    };

    private final List<String> report = new ArrayList<>();

    private Intent intent(Class<?> cls, String spec) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (spec == null) return intent;
        for (String part : spec.split(" ")) {
            if (!part.contains("=")) continue;
            String key = part.substring(0, part.indexOf('=')), value = part.substring(part.indexOf('=') + 1);
            if (key.startsWith("b:")) intent.putExtra(key.substring(2), Boolean.parseBoolean(value));
            else if (key.startsWith("i:")) intent.putExtra(key.substring(2), Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        return intent;
    }

    private String describe(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        StringBuilder sb = new StringBuilder();
        for (String line : w.toString().split("\n")) {
            if (sb.length() == 0 || line.startsWith("Caused by") || line.contains("com.BrariLin.") && !line.contains("ScreensCheckTest"))
                sb.append("\n      ").append(line.trim());
            if (sb.length() > 1500) break;
        }
        return sb.toString();
    }

    private void run(String name, Class<? extends Activity> cls, Intent intent) {
        try {
            Robolectric.buildActivity(cls, intent).setup();
            for (int i = 0; i < 6; i++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idle();
            }
            report.add("OK   " + name);
        } catch (Throwable t) {
            report.add("FAIL " + name + describe(t));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenOpens() throws Exception {
        String dead = "http://127.0.0.1:1/";
        My.url = dead;
        My.defaultUrl = dead;
        My.domainList = new String[]{dead};
        My.user = "u1";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Map<String, String> extras = new LinkedHashMap<>();
        for (String e : EXTRAS) extras.put(e.split(" ")[0], e);
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        Matcher m = Pattern.compile("<activity\\s+android:name=\"\\.([\\w.]+)\"").matcher(manifest);
        while (m.find()) {
            String name = m.group(1);
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName("com.BrariLin." + name);
            if (name.equals("api.SdkDocumentQuery")) {
                for (Field f : R.layout.class.getFields()) {
                    if (f.getName().startsWith("sdk_") && !f.getName().equals("sdk_document") && !f.getName().equals("sdk_debug")) {
                        Intent intent = intent(cls, null);
                        intent.putExtra("layout", f.getInt(null));
                        run(name + " " + f.getName(), cls, intent);
                    }
                }
                continue;
            }
            run(name, cls, intent(cls, extras.get(name)));
        }
        System.out.println("=== SCREENS\n" + String.join("\n", report));
    }

    private static boolean isA(Class<?> c, String type) {
        if (type.equals("View")) return true;
        if (type.equals("ViewGroup")) return ViewGroup.class.isAssignableFrom(c);
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            if (k.getSimpleName().equals(type)) return true;
        return false;
    }

    @Test
    public void everyLayoutInflatesWithNeededTypes() throws Exception {
        Map<String, String> needs = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get("/tmp/res_layouts.txt"))) {
            needs.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).split("\\|")[0].trim());
        }
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        List<String> out = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) {
            String name = f.getName();
            try {
                View v = LayoutInflater.from(ctx).inflate(f.getInt(null), new FrameLayout(ctx), false);
                String ids = needs.getOrDefault(name, "-");
                StringBuilder bad = new StringBuilder();
                if (!ids.equals("-")) {
                    for (String it : ids.split(",")) {
                        String id = it.trim().split(":")[0], type = it.trim().split(":")[1];
                        View found = v.findViewById(R.id.class.getField(id).getInt(null));
                        if (found == null) bad.append(" missing ").append(id);
                        else if (!isA(found.getClass(), type)) bad.append(" ").append(id).append(" is ").append(found.getClass().getSimpleName()).append(" not ").append(type);
                    }
                }
                out.add((bad.length() == 0 ? "OK   " : "BAD  ") + name + bad);
            } catch (Throwable t) {
                out.add("FAIL " + name + describe(t));
            }
        }
        System.out.println("=== LAYOUTS\n" + String.join("\n", out));
    }
}
