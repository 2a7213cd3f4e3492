/*
 * Adapts the HL2 card library and its PluginReader2 to the Hl2Data interface, for one activity and
 * one detected tag. setTag must come first, then TL2_InitTerminalTxt, which builds the HL2
 * instance that the TL_ methods, GetShellData, TL2_GetLastUsedIpe and TL2_FastReadIPE call into;
 * before that, those calls hit a null hl2, and the caught exception is reported. Most HL2 calls
 * follow one pattern: make the call, treat a non-null getLastError() on the shared NFCCardReader
 * as failure, send the stack trace to the module's onError and return -1 or null. The
 * PluginReader2 methods skip that check and fail only by exception.
 */
package com.cysazo.collector.nfc.nfcManager;

import android.app.Activity;
import android.nfc.Tag;
import android.util.Log;

import com.cysazo.collector.RNReactNativeCollectorModule;
import com.cysazo.collector.model.ResponseModel;
import com.cysazo.collector.nfc.events.NfcEvent;
import com.cysazo.collector.utils.Util;
import com.drabero.com.HL2;
import com.drabero.com.NFCCard;
import com.drabero.com.PluginReader2;
import com.drabero.com.StrDataHandle;
import com.drabero.com.cardreaders.NFCCardReader;
import com.drabero.com.dataobjects.DirEntryData;
import com.drabero.com.dataobjects.DirInstanceID;
import com.drabero.com.dataobjects.IpeInstanceID;
import com.drabero.com.dataobjects.LastUsedIPE;
import com.drabero.com.dataobjects.ShellData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NfcBridge implements NfcEvent.Hl2Data {

    /**
     * Used only to open asset files in getProductsMap.
     */
    private Activity activity;
    /**
     * Set by CollectorLifeCycle on each accepted detection; within this class it is read only by
     * TL2_InitTerminalTxt.
     */
    private Tag tag;
    private PluginReader2 pluginReader;
    /**
     * Null until TL2_InitTerminalTxt succeeds; replaced on every successful call.
     */
    private HL2 hl2;
    /**
     * One reader feeds both pluginReader and hl2; its getLastError() is the failure signal checked
     * after each HL2 call.
     */
    private NFCCardReader nfcCardReader;
    private RNReactNativeCollectorModule context;
    public NfcBridge(Activity activity, RNReactNativeCollectorModule context){
        this.activity = activity;
        this.context = context;
        this.nfcCardReader  = new NFCCardReader();
        pluginReader = new PluginReader2(this.nfcCardReader);
    }


    /**
     * Called by CollectorLifeCycle before the module is told of a card; it takes effect only at
     * the next TL2_InitTerminalTxt.
     */
    public void setTag(Tag tag){
        this.tag = tag;
    }


    @Override
    public String getProductsMap(String opt) {
        try {
            // Opens the asset named opt plus .txt, so opt "products" reads products.txt; a missing
            // asset throws and yields null without notifying the module.
            return Util.getTxtFileByLine(activity.getAssets().open(opt+".txt"),true);
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     *  Inicjuje kontekst czytnika
     */
    @Override
    public long TL2_InitTerminalTxt(String apduXML,String msgXML,String tx2XML, String routesXML) {
        try {
            // A tag that NFCCard cannot wrap gives -1 with no onError report, and hl2 is left as
            // it was.
            NFCCard isoCard = NFCCard.getFromTag(this.tag);
            if(isoCard != null) {
                nfcCardReader.setIsoDep(isoCard);
                // Returns 0 only after hl2 is built, with null as the second argument and the four
                // texts passed as given.
                hl2 = new HL2(nfcCardReader, null , apduXML, msgXML, tx2XML, routesXML);
                return 0;
            }
            return -1;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return -1;
        }
    }

    /**
     * Sprawdza czy wykryto interfejs karty
     */
    @Override
    public int TL_CheckForCard() {
        try {
            // Throws NullPointerException, caught below, if TL2_InitTerminalTxt has not succeeded
            // yet.
            int result =  hl2.TL_CheckForCard();
            // A reader error overrides the library's result: whenever it is non-null, the report
            // and -1 follow.
            if ( nfcCardReader.getLastError() == null)
                return result;
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
            return -1;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return -1;
        }
    }

    @Override
    public int TL_StartTransaction() {
        try {
            int result = hl2.TL_StartTransaction();
            if(nfcCardReader.getLastError() == null)
                return result;
            else {
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                return  -1;
            }
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return -1;
        }
    }

    @Override
    public ShellData GetShellData() {
        try {
            ShellData shellData = hl2.GetShellData();
            if( nfcCardReader.getLastError() == null)
                return shellData;
            else {
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                 return null;
            }
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public int TL_GetIPEEntriesCount() {
        try {
            // Example: a library count of 3 with no reader error returns 3; any reader error
            // returns -1 whatever the count.
            int iPEEntriesCount = hl2.TL_GetIPEEntriesCount();
            if( nfcCardReader.getLastError() == null)
                return iPEEntriesCount;
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                return -1;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return -1;
        }
    }

    @Override
    public int TL_GetIPEState(byte nIPEIndex) {
        try {
            // The byte state widens with sign extension, so a state byte of 0x80 comes back as
            // -128.
            byte ipeState = hl2.TL_GetIPEState(nIPEIndex);
            if( nfcCardReader.getLastError() == null)
                return ipeState;
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                return -1;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return -1;
        }
    }

    @Override
    public DirEntryData TL_GetDirEntry(byte nIPEIndex) {
        try {
            DirEntryData dirEntryData = hl2.TL_GetDirEntry(nIPEIndex);
            if( nfcCardReader.getLastError() == null)
                return dirEntryData;
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                return null;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public LastUsedIPE TL2_GetLastUsedIpe() {
        try {
            LastUsedIPE lastUsedIpe =  hl2.GetLastUsedIpe();
            if( nfcCardReader.getLastError() == null)
                return lastUsedIpe;
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                return null;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Not part of Hl2Data. Reads into ipeXML and returns its text; dirEntry is not used.
     */
    public String TL_ReadIPEEx(byte nIpeIndex, StringBuilder ipeXML, DirEntryData dirEntry) {
        try {
            // The returned string is the whole builder, so text already in ipeXML before the call
            // is included.
            hl2.TL_ReadIPEEx(nIpeIndex,ipeXML);
            if( nfcCardReader.getLastError() == null)
                return ipeXML.toString();
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                return null;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public long IPE_LoadFromXML(String xmlIPE, DirEntryData dirEntryData, boolean update) {
        try {
            // A static HL2 call that does not touch the hl2 field, though it still checks the
            // shared reader's last error.
            long hIpe = HL2.LoadFromXML(xmlIPE,dirEntryData, update);
            if( nfcCardReader.getLastError() == null)
                return hIpe;
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
            return -1;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return -1;
        }
    }

    @Override
    public long IPE_GetLatestVRCopy(long hIpe) {
        try {
            // Static like IPE_LoadFromXML; hIpe is passed through unchanged.
            long lastCopy =  HL2.IPE_GetLatestVRCopy(hIpe);
            if( nfcCardReader.getLastError() == null)
                 return lastCopy;
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                return -1;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return -1;
        }
    }

    @Override
    public int VR_GetDecValue(long hVr, String szElName) {
        try {
            // Value is matched case-insensitively and cut to a signed 16 bits: 40000 becomes
            // -25536 and 65535 becomes -1. Other names keep the full int.
            if(szElName.equalsIgnoreCase("Value")) {
              short decShort = (short) HL2.VR_GetDecValue(hVr, szElName);
                if( nfcCardReader.getLastError() == null)
                    return decShort;
            }
            else {
                int decValue = HL2.VR_GetDecValue(hVr, szElName);
                if(nfcCardReader.getLastError() == null)
                    return decValue;
            }
            // Reached only when the branch taken saw a reader error.
            context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
            return -1;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return -1;
        }
    }

    @Override
    public int IPE_GetDecValue(long hIpe, String szElName) {
        try {
            int iPEdecValue = HL2.IPE_GetDecValue(hIpe, szElName);
            if( nfcCardReader.getLastError() == null)
                return iPEdecValue;
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                return -1  ;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return -1;
        }
    }

    @Override
    public HashMap<String, Object> TL2_FastReadIPE(byte nBitConfig, StringBuilder result) {
        try {
            // Native string-data handle passed to the read; it is freed on both result paths
            // below.
            long ipeXmlHandle = StrDataHandle.STRDATA_Create(null);
            // Short array handed to the read and, only for code 0, wrapped as a new DirEntryData.
            short[] dirEntry = DirEntryData.getShorts();
            HashMap<String, Object> map = new HashMap<>();

            int responseCode =  HL2.TL2_FastReadIPE(hl2.getHandle(), nBitConfig, dirEntry,ipeXmlHandle);
            if(this.nfcCardReader.getLastError() == null) {
                // Codes 0, 73 and 74 copy the XML text into result; for other codes result keeps
                // what the caller put in.
                if ((responseCode == 0) || (responseCode == 73) || (responseCode == 74)) {
                    result.append(StrDataHandle.STRDATA_GetDataPtr(ipeXmlHandle));
                }
                // Freed only after the data pointer has been copied, since the text is read
                // through the handle.
                StrDataHandle.STRDATA_Free(ipeXmlHandle);
                // The map always has the same three keys, and ipeXML holds the caller's own
                // builder. dirEntryData is null for any code but 0, so 73 gives XML but no
                // directory entry.
                if (responseCode != 0) {
                    map.put("dirEntryData", null);
                    map.put("ipeXML", result);
                    map.put("responseCode", responseCode);
                } else {
                    map.put("dirEntryData", new DirEntryData(dirEntry));
                    map.put("ipeXML", result);
                    map.put("responseCode", responseCode);
                }
                return map;
            }else {
                StrDataHandle.STRDATA_Free(ipeXmlHandle);
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                // A reader error returns null instead of a map, whatever the responseCode.
                return null;
            }
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public DirInstanceID TL_GetDirInstanceID() {
        try {
            DirInstanceID dirInstanceID = hl2.TL_GetDirInstanceID();
            if(nfcCardReader.getLastError() == null)
                return dirInstanceID;
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                return null;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public JSONObject getCardData() {
        try {
            // Plugin calls skip the getLastError() check; only an exception counts as failure.
            return pluginReader.getCardData();
        }catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public String TL_CancelTransaction() {
        try {
            // Null on reader error; otherwise the library's response text is passed through as is.
            String response = hl2.TL_CancelTransaction();
            if (this.nfcCardReader.getLastError() == null)
                return response;
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                return null;
        }catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Przeprowadza ANTYKOLIZJE karty
     */
    @Override
    public JSONObject doHandshake2(String handshake1) {
        try {
            // Unlike the other plugin calls, a failure here is not passed to onError.
            return pluginReader.doHandshake2(handshake1);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Odczyt danych o karcie
     */
    @Override
    public JSONObject readSectors(int[] sectors) {
        try {
            // sectors goes to the plugin unchanged; an exception is reported and gives null.
            return pluginReader.readSectors(sectors);
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public String getDump() {
        try {
            return pluginReader.getDump();
        }catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    public ResponseModel commitChanges(boolean hasDirChanges, short dirSectorToWrite, JSONObject dirChanges, JSONArray sectors, String sessionData) {
        // A fresh model for each call; responseCode stays -1 until one of the branches sets it.
        ResponseModel r = new ResponseModel();
        try {
            // Success means only that the plugin call returned without throwing.
            pluginReader.commitChanges(hasDirChanges,dirSectorToWrite,dirChanges,sectors,sessionData);
            r.responseCode = 0;
            return r;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            r.responseCode = -1;
            // The same stack trace goes both to onError and into error, so the caller also gets it
            // in the result.
            r.error = Log.getStackTraceString(e);
            return r;
        }
    }

    @Override
    public IpeInstanceID IPE_IPEInstID(long handleIPE) {
        try {
            // Static lookup by handle; like IPE_LoadFromXML, it does not use the hl2 field.
            IpeInstanceID ipeInstanceID = HL2.getIpeInstID(handleIPE);
            if(nfcCardReader.getLastError() == null)
                return ipeInstanceID;
            else
                context.onError(Log.getStackTraceString(nfcCardReader.getLastError()));
                return null;
        } catch (Exception e){
            e.printStackTrace();
            context.onError(Log.getStackTraceString(e));
            return null;
        }
    }
}
