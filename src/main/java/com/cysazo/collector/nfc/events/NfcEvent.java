package com.cysazo.collector.nfc.events;

import com.cysazo.collector.model.ResponseModel;
import com.drabero.com.dataobjects.DirEntryData;
import com.drabero.com.dataobjects.DirInstanceID;
import com.drabero.com.dataobjects.IpeInstanceID;
import com.drabero.com.dataobjects.LastUsedIPE;
import com.drabero.com.dataobjects.ShellData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callback contracts between the NFC layer and the React Native module.
 */
public interface NfcEvent {

    interface CardDetected {
        void onCardDetected();
    }

    /**
     * Card operations exposed to the module. Methods return -1 or null on failure, after reporting
     * the error.
     */
    interface Hl2Data {

        /**
         * Pobiera strukture reprezentujaca obszar SHELL.
         *
         * @return obszar SHELL lub null przy błędzie
         */

        ShellData GetShellData();

        /**
         * Pobiera ilości apletów.
         *
         * @return liczba apletów lub -1 przy błędzie
         */
        int TL_GetIPEEntriesCount();

        /**
         * Pobiera informacje o apletach umieszczonych w portmonetce sprzętowej.
         *
         * @param nIPEIndex uchwyt do  portmonetki po indeksie.
         * @return wszystkie czytelne informacje o portmonetce
         */
        DirEntryData TL_GetDirEntry(byte nIPEIndex);

        /**
         * Pobiera informacje o ostatnio użytej portmonetce.
         *
         * @return obiekt z informacjami o ostatnio użytej portmonetce
         */
        LastUsedIPE TL2_GetLastUsedIpe();

        /**
         * Pobiera informacje o instancji aplikacji.
         *
         * @return informacje o instancji aplikacji
         */
        DirInstanceID TL_GetDirInstanceID();


        /**
         * Wczytuje definicję portmonetki z XML.
         *
         * @return uchwyt obiektu wersji roboczej lub -1 przy błędzie
         */
        long IPE_LoadFromXML(String xmlIPE, DirEntryData dirEntryData, boolean update);


        /**
         * Pobiera bieżący uchwyt roboczy do portfela aplikacji IPE
         *
         * @param hIpe Uchwyt aplikacji IPE.
         * @return Zwraca bieżący uchwyt roboczy do portfela
         */
        long IPE_GetLatestVRCopy(long hIpe);


        /**
         * @param hVr      uchwyt wersji roboczej
         * @param szElName nazwa wartości
         * @return wartość elementu lub -1 przy błędzie
         */
        int VR_GetDecValue(long hVr, String szElName);


        /**
         * Daje dostęp do wartości podanej jako argument{@code szElName} dla uchwytu do IPE
         */
        int IPE_GetDecValue(long hIpe, String szElName);



        /**
         * Wykonuje transakcje odczytu portmonetki w zależności od transakcji odczytuje:
         * - stan portmonetki
         * - definicje z portmonetki
         * - bloki alokacyjne z portmonetki
         *
         * @param nBitConfig   bity do wybiorcjego odczytu blokow portmonetki
         * @param result wynik transakcji
         * @return obiekt  zawierajacy DirEntryData,IpeXml,responseCode
         */
        HashMap<String, Object> TL2_FastReadIPE(byte nBitConfig, StringBuilder result);

        /**
         * Przeprowadza transakcję odczytu danych.
         *
         * @return Kod błędu.
         */

        int TL_StartTransaction();

        /**
         * Metoda wysyłająca żądanie anulowania transackji.
         */
        String TL_CancelTransaction();


        /**
         * Inicjuje kontekst czytnika
         *
         * @return Zwraca wartość 0 lub -1.
         */
        long TL2_InitTerminalTxt(String apduXML, String msgXML, String tx2XML, String routesXML);


        /**
         * Sprawdza, czy karta jest dostępna.
         *
         * @return kod odpowiedzi lub -1 przy błędzie
         */
        int TL_CheckForCard();



        /**
         * Wykonuje funkcje sprawdzenia czy dana portmonetka jest aktywna, nie ma związku ze stanem transakcji.
         *
         * @param ipeIndex Indeks portmonetki, której stan ma zostać sprawdzony
         * @return stan portmonetki lub -1 przy błędzie
         */

        int TL_GetIPEState(byte ipeIndex);

        /**
         * Odczytuje z zasobów plik mapy produktów.
         *
         * @param opt nazwa pliku bez rozszerzenia .txt
         * @return zawartość pliku lub null przy błędzie
         */
        String getProductsMap(String opt);

        /**
         *  Metoda antykolizji
         */
        JSONObject doHandshake2(String handshake1);

        /**
         * Metoda odczytująca sektory z karty
         * @param sectors numery sektorów do odczytu
         */
        JSONObject readSectors(int[] sectors);


        /**
         * Metoda zwraca część informacji o karcie
         * @return tekst z danymi o karcie
         */
        String getDump();

        /**
         *  Metoda zapisujace dane na karcie
         */
        ResponseModel commitChanges(boolean hasDirChanges, short dirSectorToWrite, JSONObject dirChanges, JSONArray sectors, String sessionData);

        /**
         * Metoda zwraca dane karty.
         * @return dane karty w JSON lub null przy błędzie
         */
        JSONObject getCardData();

        /**
         * Zwraca uchwyt identyfikacyjny portmonetki
         */
        IpeInstanceID IPE_IPEInstID(long handleIPE);

    }

}
