/*
 * Wraps an Android NFC tag as one card object with a type code. The object talks to the card
 * through IsoDep for APDU cards, MifareClassic for Classic cards, or MifareUltralight for
 * Ultralight cards. getFromTag is the usual way in: it picks a factory from the tag's tech list,
 * and that factory connects the chosen technology before it returns. Later calls then use
 * whichever handle the factory set. The other handles stay null.
 */
package com.drabero.com;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;

import java.io.IOException;

public class NFCCard {
	
	/**
	 * Type codes stored in mCMDType. getATQ maps some of them to fixed ATQ bytes.
	 */
	public static final int CMD0_NONE = 0;
	public static final int CMD1_Mif1K = 1;
	public static final int CMD2_APDUCard = 2;
	public static final int CMD3_Mif4K = 3;
	public static final int CMD4_MifUL = 4;
	public static final int CMD5_Jewel = 5;
	public static final int CMD6_Oyster = 6;
	public static final int CMD7_DesFire = 7;
	public static final int CMD8_Calypso = 8;
	
	public	int mCMDType;
	MifareClassic mMifDep = null;
	MifareUltralight mMifULDep = null;
	IsoDep mIsoDep;
	byte[] mTagID;
	/**
	 * Holds the exception from the last failed transceive. Each transceive call resets it to null
	 * first.
	 */
	public Exception mApduErr;
	
	/**
	 * Connects before returning, so an IOException from connect means no card object is produced.
	 */
	public static NFCCard getForAPDUCard(IsoDep aIsoDep, int aCMDType, byte[] pTagID) throws IOException
	{
		NFCCard res = new NFCCard();
		res.mIsoDep = aIsoDep;
		res.mTagID = pTagID;
		res.mCMDType = aCMDType;
		aIsoDep.connect();
		return res;
	}

	public static NFCCard getForMifareCard(MifareClassic aMifDep, byte[] pTagID) throws IOException
	{
		NFCCard res = new NFCCard();
		res.mMifDep = aMifDep;
		res.mTagID = pTagID;
		// Counts above 16 sectors mean a 4K card, so 40 sectors gives CMD3_Mif4K and 16 sectors
		// gives CMD1_Mif1K.
		if ( (aMifDep.getSectorCount() > 16) )
		{
			res.mCMDType =  CMD3_Mif4K;
		}
		else 
			res.mCMDType = CMD1_Mif1K;
		res.mMifDep.connect();
		return res;
	}
	
	public static NFCCard getForUltraLiteCard(MifareUltralight aMifULDep, byte[] pTagID) throws IOException
	{
		NFCCard res = new NFCCard();
		res.mMifULDep = aMifULDep;
		res.mTagID = pTagID;
		res.mCMDType = CMD4_MifUL;
		res.mMifULDep.connect();
		return res;
	}
	
	public byte[] getID()
	{
		return mTagID;
	}
	
	/**
	 * Returns null when there is no IsoDep, which is the case for Classic and Ultralight cards, or
	 * when the exchange failed. Failures are not thrown: they are kept in mApduErr, so callers
	 * must check it to tell the two null cases apart.
	 */
	public byte[] transceive(byte[] commandApdu) throws IOException {
		byte[] result = null;
		mApduErr = null;
		if (mIsoDep != null) {
			try {
				result = mIsoDep.transceive(commandApdu);
			}
			catch(Exception e)
			{
				mApduErr = e;
			}
		}
		return result;			
	}
	
	/**
	 * Builds a 3-byte ATQ from the card type, so DesFire yields 44 00 20 and a 1K card yields 00
	 * 00 08. Types without a case, such as Calypso and Ultralight, yield three zero bytes.
	 */
	public byte[] getATQ() {
		byte[] ret = new byte[3];
		switch (mCMDType)
		{
		case CMD1_Mif1K:
			ret[2] = 0x08;
			break;
		case CMD2_APDUCard:
			ret[2] = 0x21;
			break;
		case CMD3_Mif4K:
			ret[2] = 0x18;
			break;
		case CMD7_DesFire:
			ret[0] = 0x44;
			ret[2] = 0x20;
			break;
		}
		
		return ret;
	}

	/**
	 * Checks in priority order: NfcB with IsoDep is treated as Calypso, and NfcA with IsoDep is
	 * DesFire or a generic APDU card. Only after those come MifareClassic, then Ultralight. The
	 * result is null when none match. Among the APDU cards, only DesFire gets the tag ID.
	 */
	public static NFCCard getFromTag(Tag aTag) throws IOException {
			NFCCard res = null;
			
	        NfcB nfcb = null;
	        NfcA nfca = null;
	        IsoDep iso_dep = null;
	        MifareUltralight mfUltralight = null;
	        MifareClassic mfClassic = null;

	        String[] techs = aTag.getTechList();
	        byte[] id = aTag.getId();            
	        for (int i = 0; i < techs.length; i++) {
	            if (techs[i].equals(NfcA.class.getName())) {
	            	nfca = NfcA.get(aTag);
	            } else if (techs[i].equals(NfcB.class.getName())) {
	            	nfcb = NfcB.get(aTag);
	            } else if (techs[i].equals(IsoDep.class.getName())) {
	            	iso_dep = IsoDep.get(aTag);
	            } else if (techs[i].equals(MifareUltralight.class.getName())) {
	            	mfUltralight = MifareUltralight.get(aTag);
	            } else if (techs[i].equals(MifareClassic.class.getName())) {
	            	mfClassic = MifareClassic.get(aTag);
	            }
	        }
	        
	        if ( (nfcb != null) && (iso_dep != null) )
	        {
	           	res = getForAPDUCard(iso_dep, CMD8_Calypso, null);   
	        }
			else if ((iso_dep!=null) && (nfca!=null))
	        {
	        	boolean isMifareDESFire = false;
	        	byte[] ATQA = nfca.getAtqa();
	        	short sak = nfca.getSak();
	        	// DesFire is recognised when SAK is 0x20 and the first ATQA byte is 0x44. ATQA
	        	// must have at least two bytes for the test to run.
	        	if ( (ATQA!=null) && (ATQA.length > 1) )
	        	{
		        	if (   (sak == (short)0x20) && ((ATQA[0] & 0xFF) == 0x44))
		        		isMifareDESFire = true;
	        	}
	        	
	        	if (isMifareDESFire)
	        	{
	        		res = getForAPDUCard(iso_dep, CMD7_DesFire, id );	               		
	        	}
	        	else
	        	{
	               	res = getForAPDUCard(iso_dep, CMD2_APDUCard, null);            	
	        	}
	        }
	        else  if(mfClassic!=null)
	        {
	               res = getForMifareCard(mfClassic, aTag.getId());            	
	        }        	                                   
	        else  if(mfUltralight!=null)
	        {
	               res = getForUltraLiteCard(mfUltralight, aTag.getId());            	
	        }        	                                   
	         	              
			return res;
	}

	/**
	 * Only for cards built by getForUltraLiteCard, since only they set mMifULDep. Android's
	 * readPages returns four pages starting at page i.
	 */
	public byte[] readPage(int i) throws IOException {
		 return mMifULDep.readPages(i);
	}

	public void writePage(int aPageNum, byte[] aBuf) throws IOException {
		mMifULDep.writePage(aPageNum, aBuf);		
	}

	/**
	 * Has no effect on cards without IsoDep.
	 */
	public void setIsoTimeout(int aTOMS) {
		if (mIsoDep!= null)
			mIsoDep.setTimeout(aTOMS);
	}
}
