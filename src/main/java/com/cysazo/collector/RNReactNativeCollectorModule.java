/*
 * Bridges an NFC card library to JavaScript as the React Native module "RNCollector". Each
 * @ReactMethod converts JavaScript values into the byte, short, long and int[] forms the NfcBridge
 * takes, calls the bridge, and turns its data objects into maps, arrays or strings passed to one
 * callback. Failures usually come back as the number -1, though some methods send the string "-1"
 * instead. The bridge is not built here but handed in through onNfcBridgeContext, so the
 * bridge-backed methods depend on that call having happened first. Card detection and errors reach
 * JavaScript as the device events NfcOnCardDetected and NFCOnAndroidError.
 */
package com.cysazo.collector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.cysazo.collector.model.ResponseModel;
import com.cysazo.collector.nfc.CollectorLifeCycle;
import com.cysazo.collector.nfc.events.NfcEvent;
import com.cysazo.collector.nfc.nfcManager.NfcBridge;
import com.cysazo.collector.utils.Util;
import com.drabero.com.dataobjects.BF_TIMESTAMP;
import com.drabero.com.dataobjects.DirEntryData;
import com.drabero.com.dataobjects.DirInstanceID;
import com.drabero.com.dataobjects.IpeInstanceID;
import com.drabero.com.dataobjects.LastUsedIPE;
import com.drabero.com.dataobjects.ShellData;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNReactNativeCollectorModule extends ReactContextBaseJavaModule implements NfcEvent.CardDetected, ContextEvent.NfcBridgeContext {

    /**
     * Kept for emitting device events; it is the same context handed to the superclass.
     */
    private ReactApplicationContext reactContext;
    /**
     * Set only by onNfcBridgeContext and null before then; every method that forwards to the
     * bridge depends on it being set.
     */
    private NfcBridge nfcBridge;

    public RNReactNativeCollectorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Save reactContext
        this.reactContext = reactContext;
        // Create CollectorLifeCycle instance
        new CollectorLifeCycle(this.reactContext, this);
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name in NativeModules.
        return "RNCollector";
    }

    @Override
    public void onNfcBridgeContext(NfcBridge nfcBridge) {
        // Replaces any earlier bridge, so all later calls go to the newest one.
        this.nfcBridge = nfcBridge;
    }

    @ReactMethod
    public void getProductsMap(String key, Callback callback) {
        // The bridge's result goes to JavaScript unchanged, so it must be a type the React Native
        // bridge can marshal.
        callback.invoke(this.nfcBridge.getProductsMap(key));
    }

    public void onError(String action) {
        // JavaScript listens for "NFCOnAndroidError" through DeviceEventEmitter, and the action
        // string is the payload.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("NFCOnAndroidError", action);
    }


    @Override
    public void onCardDetected() {
        // The payload is empty because the event only signals that a card is present; the data is
        // read through the other methods.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("NfcOnCardDetected", "");
    }

    @ReactMethod
    public void TL2_InitTerminalTxt(Callback callback) {
        try {
            // The four asset texts are passed to the bridge in this fixed order: terminal
            // settings, messages, ttrs, then message map.
            String apduXML = Util.getAssetFile("terminal_settings2.xml", getReactApplicationContext());
            String msgXML = Util.getAssetFile("msgs.xml", getReactApplicationContext());
            String tx2XML = Util.getAssetFile("ttrs.xml", getReactApplicationContext());
            String routesXML = Util.getAssetFile("msg_map.xml", getReactApplicationContext());

            long response = this.nfcBridge.TL2_InitTerminalTxt(apduXML, msgXML, tx2XML, routesXML);
            // Cast to double because JavaScript numbers are doubles; a long above 2^53 would lose
            // precision.
            callback.invoke((double) response);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The leading double parameter is never read, here or in any other method that takes "unused".
     */
    @ReactMethod
    public void TL_CheckForCard(double unused, Callback callback) {
        callback.invoke((double) this.nfcBridge.TL_CheckForCard());
    }

    @ReactMethod
    public void TL_StartTransaction(double unused, Callback callback) {
        // Passed on as returned, without the double cast used in TL_CheckForCard.
        callback.invoke(this.nfcBridge.TL_StartTransaction());
    }

    @ReactMethod
    public void GetShellData(double unused, Callback callback) {
        ShellData shellData = this.nfcBridge.GetShellData();
        // A null result is reported as the number -1 instead of a map, the same pattern most
        // getters below follow.
        if (shellData != null) {
            WritableMap map = Arguments.createMap();
            WritableArray MCRN = Arguments.createArray();
            WritableMap EXP = Arguments.createMap();
            if (shellData.MCRN != null) {
                // Each byte goes to JavaScript as 0..255, e.g. 0xFF as 255.
                for (byte el :
                        shellData.MCRN) {
                    MCRN.pushInt(el & 0xFF);
                }
            }
            EXP.putDouble("dd", shellData.EXP.dd);
            EXP.putDouble("mm", shellData.EXP.mm);
            EXP.putDouble("yyyy", shellData.EXP.yyyy);
            EXP.putDouble("HH", shellData.EXP.HH);
            EXP.putDouble("MM", shellData.EXP.MM);
            EXP.putDouble("SS", shellData.EXP.SS);

            map.putBoolean("isFullITSOShell", shellData.isFullITSOShell);
            // Numeric fields go as doubles to fit JavaScript numbers; only B and E use putInt.
            map.putDouble("ShellFormatRevision", shellData.ShellFormatRevision);
            map.putDouble("IIN", shellData.IIN);
            map.putDouble("OID", shellData.OID);
            map.putDouble("ISSN", shellData.ISSN);
            map.putDouble("CHD", shellData.CHD);
            map.putDouble("FVC", shellData.FVC);
            map.putDouble("KSC", shellData.KSC);
            map.putDouble("KVC", shellData.KVC);
            map.putDouble("RFU", shellData.RFU);
            map.putInt("B", shellData.B);
            map.putDouble("S", shellData.S);
            map.putInt("E", shellData.E);
            map.putDouble("SCTL", shellData.SCTL);
            map.putDouble("SECRC", shellData.SECRC);

            map.putMap("EXP", EXP);
            map.putArray("MCRN", MCRN);

            callback.invoke(map);
        } else {
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void TL_GetIPEEntriesCount(double unused, Callback callback) {
        callback.invoke(this.nfcBridge.TL_GetIPEEntriesCount());
    }

    @ReactMethod
    public void TL_GetIPEState(double unused, int IPEIndex, Callback callback) {
        // IPEIndex is narrowed to a byte, so values outside -128..127 wrap, e.g. 200 becomes -56.
        callback.invoke(this.nfcBridge.TL_GetIPEState((byte) IPEIndex));
    }

    @ReactMethod
    public void TL_GetDirEntry(double unused, int IPEIndex, Callback callback) {
        DirEntryData dirEntry = this.nfcBridge.TL_GetDirEntry((byte) IPEIndex);

        if (dirEntry != null) {
            WritableMap map = Arguments.createMap();

            map.putInt("mType", dirEntry.mType);
            map.putInt("mState", dirEntry.mState);
            map.putInt("mPType", dirEntry.mPType);
            map.putInt("mOID", dirEntry.mOID);
            map.putBoolean("mIINFlag", dirEntry.mIINFlag);
            map.putBoolean("mHasVG", dirEntry.mHasVG);
            // The expiry is converted with BF_TIMESTAMP.ITSO_DateToBFTime and sent as that
            // object's toString text, not as a number.
            map.putString("mExpDate", BF_TIMESTAMP.ITSO_DateToBFTime(dirEntry.mExpDate).toString());

            callback.invoke(map);
        } else {
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void IPE_IPEInstID(String IPENumber, Callback callback) {
        // The handle travels as a decimal string so a 64-bit value survives the JavaScript
        // boundary; non-numeric text throws NumberFormatException out of this method.
        IpeInstanceID instanceId = this.nfcBridge.IPE_IPEInstID(Long.parseLong(IPENumber));

        if (instanceId != null) {
            WritableMap map = Arguments.createMap();

            map.putInt("KID", instanceId.KID);
            map.putInt("INS", instanceId.INS);
            map.putDouble("ISAMID", instanceId.ISAMID);
            map.putDouble("ISAMS", instanceId.ISAMS);
            callback.invoke(map);
        } else {
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void TL2_GetLastUsedIpe(double unused, Callback callback) {
        LastUsedIPE lastUsedIpe = this.nfcBridge.TL2_GetLastUsedIpe();

        if (lastUsedIpe != null) {
            WritableMap map = Arguments.createMap();

            map.putInt("DirEntryNumber", lastUsedIpe.DirEntryNumber);
            map.putInt("PassBackValue", lastUsedIpe.PassBackValue);
            // Sent as the timestamp's toString text.
            map.putString("mLastTransDTS", lastUsedIpe.mLastTransDTS.toString());

            callback.invoke(map);
        } else {
            callback.invoke(-1);
        }
    }


    @ReactMethod
    public void TL_ReadIPEEx(double unused, int IPEIndex, String pszXML, int mType, int mPType, int mState, int mOID, boolean mIINFlag, boolean mHasVG, double mExpDate, Callback callback) {
        // mExpDate is taken as milliseconds since the epoch. mState is not used.
        DirEntryData data = new DirEntryData((short) mOID, (byte) mType, (byte) mPType, mHasVG, new Date((long) mExpDate));
        if (mIINFlag) data.setIINFlag();
        // Only the bridge's String result is sent back, so changes the bridge makes to this
        // StringBuilder do not reach JavaScript, unlike TL2_FastReadIPE, which returns ipeXML.
        String result = this.nfcBridge.TL_ReadIPEEx((byte) IPEIndex, new StringBuilder(pszXML), data);

        if (result != null) {
            callback.invoke(result);
        } else {
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void IPE_LoadFromXML(String pszXML, boolean RegisterIPE, int mType, int mState, int mOID, boolean mIINFlag, String expDate, Callback callback) {
        try {
            // The pattern matches what Date.toString produces, so such text parses back;
            // Locale.ENGLISH keeps day and month names in English on any device locale.
            SimpleDateFormat sd = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);

            DirEntryData data = new DirEntryData((short) mOID, (byte) mType, (byte) mState, mIINFlag, sd.parse(expDate));
            long response = this.nfcBridge.IPE_LoadFromXML(pszXML, data, RegisterIPE);
            WritableMap map = Arguments.createMap();
            // responseCode goes as a string here, unlike most methods, and the input XML is echoed
            // back unchanged.
            map.putString("responseCode", Long.toString(response));
            map.putString("pszXML", pszXML);
            callback.invoke(map);
        } catch (Exception e) {
            // Any exception, including a ParseException from a bad date, answers the string "-1",
            // not the number.
            callback.invoke("-1");
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void IPE_GetLatestVRCopy(String IPENumber, Callback callback) {
        // Null or "-1", the error value other methods return, answers "-1" without calling the
        // bridge.
        if (IPENumber == null || IPENumber.equals("-1")) {
            callback.invoke("-1");
        } else {
            // The returned long handle goes back as a decimal string, the form VR_GetDecValue
            // parses.
            callback.invoke(Long.toString(this.nfcBridge.IPE_GetLatestVRCopy(Long.parseLong(IPENumber))));
        }
    }

    @ReactMethod
    public void VR_GetDecValue(String VRNumber, String szFIDDotTag, Callback callback) {
        // "0" is rejected too, along with null and "-1", and all three answer the number -1.
        if (VRNumber == null || VRNumber.equals("0") || VRNumber.equals("-1")) {
            callback.invoke(-1);
        } else {
            int dec = this.nfcBridge.VR_GetDecValue(Long.parseLong(VRNumber), szFIDDotTag);
            callback.invoke(dec);
        }
    }

    @ReactMethod
    public void IPE_GetDecValue(String IPENumber, String szFIDDotTag, Callback callback) {
        if (IPENumber == null || IPENumber.equals("0") || IPENumber.equals("-1")) {
            callback.invoke(-1);
        } else {
            int dec = this.nfcBridge.IPE_GetDecValue(Long.parseLong(IPENumber), szFIDDotTag);
            callback.invoke(dec);
        }
    }

    @ReactMethod
    public void TL2_FastReadIPE(double unused, int IPEIndex, String pszXML, Callback callback) {
        // The bridge's map is read by three keys: dirEntryData, ipeXML and responseCode.
        HashMap<String, Object> map = this.nfcBridge.TL2_FastReadIPE((byte) IPEIndex, new StringBuilder(pszXML));
        WritableMap result = Arguments.createMap();
        if (map != null) {
            DirEntryData dirEntry = (DirEntryData) map.get("dirEntryData");
            StringBuilder responseXML = (StringBuilder) map.get("ipeXML");
            // This unboxing cast throws NullPointerException if the responseCode key is absent.
            int responseCode = (int) map.get("responseCode");

            // If the entry or the XML is missing, only pszXML (empty when absent) and responseCode
            // are sent, so JavaScript should test for mType before using entry fields.
            if (dirEntry != null && responseXML != null) {
                result.putInt("mType", dirEntry.mType);
                result.putInt("mState", dirEntry.mState);
                result.putInt("mPType", dirEntry.mPType);
                result.putInt("mOID", dirEntry.mOID);
                result.putBoolean("mIINFlag", dirEntry.mIINFlag);
                result.putBoolean("mHasVG", dirEntry.mHasVG);
                result.putString("mExpDate", BF_TIMESTAMP.ITSO_DateToBFTime(dirEntry.mExpDate).toString());
                result.putString("pszXML", responseXML.toString());
                result.putInt("responseCode", responseCode);
            } else {
                result.putString("pszXML", responseXML != null ? responseXML.toString() : "");
                result.putInt("responseCode", responseCode);
            }
            callback.invoke(result);
        } else {
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void TL_GetDirInstanceID(double unused, Callback callback) {
        DirInstanceID instanceId = this.nfcBridge.TL_GetDirInstanceID();

        if (instanceId != null) {
            WritableMap map = Arguments.createMap();

            map.putInt("INS", instanceId.INS);
            map.putDouble("ISAMID", instanceId.ISAMID);
            map.putInt("KID", instanceId.KID);

            callback.invoke(map);
        } else {
            callback.invoke(-1);
        }
    }


    @ReactMethod
    public void getCardData(Callback callback) {
        JSONObject cardData = this.nfcBridge.getCardData();
        if (cardData != null) {
            // JSON results are sent as their string form, so JavaScript must parse them.
            callback.invoke(cardData.toString());
        } else {
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void getDump(Callback callback) {
        String dump = this.nfcBridge.getDump();
        if (dump != null) {
            callback.invoke(dump);
        } else {
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void TL_CancelTransaction(double unused, Callback callback) {
        String response = this.nfcBridge.TL_CancelTransaction();

        if (response != null) {
            callback.invoke(response);
        } else {
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void doHandshake2(String eid, Callback callback) {
        JSONObject handshake = this.nfcBridge.doHandshake2(eid);

        if (handshake != null) {
            callback.invoke(handshake.toString());
        } else {
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void readSectors(ReadableArray array, Callback callback) {
        // The JavaScript array is copied element by element into an int[]; an empty array gives an
        // empty int[] passed to the bridge.
        int[] listData = new int[array.size()];
        for (int i = 0; i < array.size(); i++) {
            listData[i] = array.getInt(i);
        }
        JSONObject sectors = this.nfcBridge.readSectors(listData);

        if (sectors != null) {
            callback.invoke(sectors.toString());
        } else {
            callback.invoke(-1);
        }

    }

    @ReactMethod
    public void commitChanges(boolean untrustedShellRequired, String hex, String
            encValueKSCs, ReadableArray eidList, String userId, Callback callback) {
        try {
            // hex is a 16-bit value, 0 to FFFF; "8000" and above wrap to negative shorts.
            short dirSectorToWrite = (short) Integer.parseInt(hex, 16);
            JSONObject dirChanges = new JSONObject(encValueKSCs);
            // toArrayList turns the ReadableArray into plain Java lists and maps before JSONArray
            // wraps them.
            JSONArray sectors = new JSONArray(eidList.toArrayList());

            WritableMap map = Arguments.createMap();
            ResponseModel response = this.nfcBridge.commitChanges(untrustedShellRequired, dirSectorToWrite, dirChanges, sectors, userId);

            // response is not null-checked. A JSONException answers -1.
            map.putInt("responseCode", response.responseCode);
            map.putString("error", response.error);

            callback.invoke(map);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void hasNFC(Callback callback) {
        // Answers 0 only when the feature flag is set and a default adapter exists; requireNonNull
        // throws if the system returns no NFC service.
        boolean hasNfcFeature = getReactApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        if (hasNfcFeature && ((NfcManager) Objects.requireNonNull(getReactApplicationContext().getSystemService(Context.NFC_SERVICE))).getDefaultAdapter() != null) {
            callback.invoke(0);
        } else {
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void isNfcActive(Callback callback) {
        // Unlike in hasNFC, requireNonNull runs before the feature check, and this method also
        // requires isEnabled, so 0 means the NFC radio is on.
        NfcManager nfcManager = (NfcManager) Objects.requireNonNull(getReactApplicationContext().getSystemService(Context.NFC_SERVICE));
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

        if (getReactApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC) && nfcAdapter != null && nfcAdapter.isEnabled()) {
            callback.invoke(0);
        } else {
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void goToNfcSettings(Callback callback) {
        Activity activity = getCurrentActivity();

        if (activity == null) {
            callback.invoke(-1);
            return;
        }
        // 0 only reports that the settings screen was started, not that the user turned NFC on.
        activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));

        callback.invoke(0);
    }

    @ReactMethod
    public void getLanguage(Callback callback) {
        // On API 24 and later the first entry of the user's preferred LocaleList supplies the
        // language code, e.g. "en"; older versions and an empty list fall back to the default
        // Locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (LocaleList.getDefault().size() > 0) {
                callback.invoke(LocaleList.getDefault().get(0).getLanguage());
            } else {
                callback.invoke(Locale.getDefault().getLanguage());
            }
        } else {
            callback.invoke(Locale.getDefault().getLanguage());
        }
    }

}
