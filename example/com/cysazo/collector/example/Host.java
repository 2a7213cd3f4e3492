package com.cysazo.collector.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.cysazo.collector.RNReactNativeCollectorModule;
import com.cysazo.collector.RNReactNativeCollectorPackage;
import com.drabero.com.Utils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;

import standin.card.CardImage;

/**
 * The React Native app's part, under Robolectric: a phone with NFC switched on, an Activity, the
 * context, the package's module, the host resumed. It prints, when asked, each callback's answer
 * and each event.
 */
public class Host {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ReactApplicationContext context;
    public final RNReactNativeCollectorModule module;
    public final NfcAdapter adapter;
    public final List<String> events = new ArrayList<>();
    public Object lastEventData;
    private final boolean print;

    public Host(boolean print) {
        this.print = print;
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        context = new ReactApplicationContext(activity);
        context.setEventEmitter((name, data) -> {
            events.add(name);
            lastEventData = data;
            if (print) System.out.println("  event " + name + ": " + (name.equals("NFCOnAndroidError") ? firstLine(data) : data));
        });
        module = (RNReactNativeCollectorModule) new RNReactNativeCollectorPackage().createNativeModules(context).get(0);
        context.onHostResume(activity);
    }

    /** Calls a module method as JavaScript does and returns what its callback got. */
    public Object call(String name, Consumer<Callback> method) {
        Object[][] got = new Object[1][];
        method.accept(args -> got[0] = args);
        Object answer = got[0] == null ? "(no answer)" : got[0].length == 1 ? got[0][0] : Arrays.asList(got[0]);
        if (print) System.out.println(name + " -> " + answer);
        return answer;
    }

    /** Holds the card to the phone while reader mode is on. */
    public void present(CardImage card) {
        shadowOf(adapter).dispatchTagDiscovered(card.tag());
    }

    /**
     * A card with a shell, a directory of two purses and the purses, laid out as the ghl2-lib
     * stand-in reads them: on DESFire cards the directory is file 0, the log file 1, the purses 2
     * and 3 and the shell 0F; on ISO cards the shell is sector 0, the log 1, the purses 2 and 3 and
     * the directory 7, with its copy in 6.
     */
    public static CardImage card(boolean desfire) {
        String shell = "8109AAFD04D200BC614E070102030000020804022F1512340102030405060708";
        String dir = "01510001E2400201000A3844DC88" + "04D2020101022B81" + "04D2170002022F15" + "0000";
        CardImage card = new CardImage(desfire, desfire ? Utils.fromHexString("04A1B2C3D4E5F6") : Utils.fromHexString("08123456"))
                .sector(desfire ? 0x0f : 0, Utils.fromHexString(shell))
                .sector(1, new byte[32])
                .sector(2, Utils.fromHexString("01050001E2400000006405DC00000000"))
                .sector(3, Utils.fromHexString("01060001E24000000065FF6A00000000"))
                .sector(desfire ? 0 : 7, Utils.fromHexString(dir));
        return desfire ? card : card.sector(6, Utils.fromHexString(dir));
    }

    /** One sector of a commitChanges call, as the server sends it. */
    public static WritableMap sector(String number, String dataHex, String keyHex) {
        WritableMap sector = Arguments.createMap();
        sector.putInt("mDataOffset", 0);
        sector.putString("mSectorNumber", number);
        sector.putString("SectorData", dataHex);
        sector.putString("SectorKey", keyHex);
        return sector;
    }

    public static WritableArray array(Object... values) {
        WritableArray array = Arguments.createArray();
        for (Object value : values) {
            if (value instanceof WritableMap) array.pushMap((WritableMap) value);
            else array.pushInt((Integer) value);
        }
        return array;
    }

    private static String firstLine(Object trace) {
        return String.valueOf(trace).split("\n")[0];
    }
}
