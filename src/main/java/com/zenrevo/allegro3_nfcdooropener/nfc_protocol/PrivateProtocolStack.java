/*
 * Runs the door-lock exchange over an IsoDep tag and reports each outcome to the UI thread as a
 * MyMsg code. processIsoDepIntent connects, restarts a one-second heartbeat and sends a
 * working-mode request. Based on the reply's length and mode byte, it either takes the type byte
 * as the final status or, in authentication mode, reads the TPM ID and random and sends an
 * exec-function frame with the phone ID and an 8-byte cipher, then maps that reply's status byte.
 * Every frame starts with a header of 0xd0, payload length, frame counter and command byte. The
 * key, the TPM ID string, the key-sync flag and the heartbeat object are static, so all instances
 * share them.
 */
package com.zenrevo.allegro3_nfcdooropener.nfc_protocol;

import android.app.Activity;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Message;

import com.zenrevo.allegro3_nfcdooropener.NFCActivity;
import com.zenrevo.allegro3_nfcdooropener.NFCActivityLow;
import com.zenrevo.allegro3_nfcdooropener.db.DatabaseHelper;
import com.zenrevo.allegro3_nfcdooropener.debug.debug;
import com.zenrevo.allegro3_nfcdooropener.math.DESUtils;
import com.zenrevo.allegro3_nfcdooropener.math.MyMath;
import com.zenrevo.allegro3_nfcdooropener.msg.MyMsg;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class PrivateProtocolStack 
{
	private static final byte[] keyRegister = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private static byte preByte = (byte) 0xd0;
	private static byte cmdReqWorkingMode = 0x00;
	private static byte cmdReqExecFunction = 0x01;
	/**
	 * The header is four bytes: marker, payload length, frame ID and command. Expected reply
	 * lengths are the payload length plus this value plus 2.
	 */
	private static byte preLen = 0x04;
	private static byte ReqWorkingModePayLoadLen = 0x08;
	private static byte ReqExecFunctionPayLoadLen = 0x10;
	private static byte respReqExecFunctionPayLoadLen = 0x0e;
	private static byte cmdException = 0x7f;
	private static byte respExceptionPayLoadLen =0x01;
	
	private static byte workModeAuthen = 0x00;
	/**
	 * Offsets into the working-mode reply: the mode byte is at 4, the type at 5, the 12-byte TPM
	 * ID at 6..17 and the 8-byte random at 18..25. This is why authentication replies are 28 bytes
	 * long.
	 */
	private static byte workModePos = 4;
	private static byte typePos = 5;
	private static byte TPMIDPos = 6;
	private static byte randomPos = 18;
	/**
	 * statusCodePos is read from the exec-function reply and DTCPos from the exception reply.
	 */
	private static byte statusCodePos = 5;
	private static byte DTCPos = 4;
	private static byte typeNewKey = 0;
	/**
	 * arg1 value for a success status; the paired failure statuses send execFuncSuccess + 1.
	 */
	public static byte execFuncSuccess = 0;
	private static byte busy = 0;
	
	/**
	 * Goes into byte 2 of every request. It is reset to 0 for each tag and incremented after each
	 * request, and as a byte it wraps from 127 to -128.
	 */
	private byte intFrameID = 0x00;
	private byte workMode = 0x00;
	private byte type = 0x00;
	/**
	 * Holds placeholder bytes until getRandom copies in the tag's 8-byte random in authentication
	 * mode. getCypher uses it on the existing-key path.
	 */
	private byte[] random = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
	private byte[] returnData = null;
	
	private Activity communicationActivity = null;
	/**
	 * getCypher sets this false when no key is stored for the TPM ID. DealExecFunctionResult then
	 * reports MSG_RegisterNotYet instead of reading the status byte.
	 */
	private static boolean keySync = true;
	/**
	 * Shared by all instances; getKey and getNewKey overwrite it in place.
	 */
	public static byte[] key = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
	/**
	 * Hex form of the current tag's TPM ID. isAuthenMode clears it first, and getCypher and getKey
	 * use it as the database lookup value, so it must be set before reqExecFunction runs.
	 */
	public static String strTPMID = " ";
	public static String keyCipher = null;
	private IsoDep isoDep = null;
	
	/**
	 * At most one heartbeat is kept, because execConnect cancels the old one before creating the
	 * next.
	 */
	public static CommunicationKeep objectCommunicationKeep = null;
	public static boolean bStartTimer = false;
	
	public PrivateProtocolStack(Activity activity) {
		communicationActivity = activity;
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so the reference is dropped and execConnect
	 * builds a new one.
	 */
	public static void cancelHeartBeatTimer()
	{
		if (objectCommunicationKeep != null)
		{
			objectCommunicationKeep.stopCommunicationKeep();
			objectCommunicationKeep = null ;
		}
	}
	
	/**
	 * Its task checks the connection through the enclosing instance's isoDep field but sends
	 * frames through the IsoDepUtil passed to the constructor.
	 */
	public class CommunicationKeep  
	{  
	    private Timer tm = null ;  
	    private byte countHeartBeat = 0x00 ;  
	    private IsoDepUtil mIsoDep = null;
	    private static final long heartBeatPeriod = 1000;
	    
	    public CommunicationKeep(IsoDepUtil mIsoDeputil){    
	        if( tm == null)  
	            tm = new Timer();  
	        mIsoDep =  mIsoDeputil;
	    }
	    class MyTimerTask extends TimerTask{    
	        public MyTimerTask(){    
	            countHeartBeat = 0 ;    
	        }    
	        public void run(){  
	        	
	        	// Heartbeat frame: marker, zero, a counter that goes up by one each tick, and
	        	// 0x7f. The counter byte wraps after 127.
	        	byte[] heartbeat = new byte[]{(byte)0xd0, (byte)0x00, (byte)0x00, (byte)0x7f};  
	        	heartbeat[2] = countHeartBeat++;
	        	
	        	if (mIsoDep != null)
		 		 {
			        	if (isoDep.isConnected() == true)
			        	{
			        		// Sent with a 100 ms timeout and no retry, so it never changes
			        		// flagTransceive. A null reply cancels the timer until the next
			        		// execConnect.
			        		if (mIsoDep.transceive(heartbeat, 100, false) == null)
			        		{
			        			debug.printStr("-----------------------不发送心跳包,因为 收到心跳包错误");
			        			stopCommunicationKeep()  ;
			        		}
			        	}
			        	else
			        	{
			        		debug.printStr("-----------------------不发送心跳包,因为 isoDep.isConnected()=" + isoDep.isConnected());
			        	}
		 		 }
	        }    
	    }    
	      
	    public void startCommunicationKeep()  
	    {  
	    	// The first beat comes after one second, then one every second.
	    	tm.schedule(new MyTimerTask(), heartBeatPeriod, heartBeatPeriod);
	    }  
	      
	    public void stopCommunicationKeep()  
	    {  
	    	tm.cancel();
	    }  
	}  

	/**
	 * XORs the first 8 bytes of the two arrays pairwise, so both need at least 8 bytes. Example:
	 * 0x0F ^ 0xF0 gives 0xFF.
	 */
	public byte[] encryptKey(byte[] key, byte[] cipher)
	{
		byte[] keyReal = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			keyReal[i] = (byte)(key[i] ^ cipher[i]);
		}
		
		return keyReal;
	}
	
	//get cypher text 
	//type=0 keyRegister, otherwise exist key
	public byte[] getCypher(byte type)
	{
		byte[] cypher = null;
		MyMath myMath = new MyMath();
		// Type 0 loads the stored key for strTPMID, or makes a new random one, then passes
		// keyRegister and that key to DESUtils.desEncrypt.
		if (type == typeNewKey)
		{
			keySync = true;
			getKey();
			try {
				cypher = DESUtils.desEncrypt(keyRegister, key);
			} catch (Exception e) { 
				// A DES failure leaves cypher null, and reqExecFunction then keeps its placeholder
				// bytes 12..19.
				e.printStackTrace();
			}
			
		}
		else 
		{
			DatabaseHelper db = new DatabaseHelper( communicationActivity );
			// Existing-key path: MyMath combines the stored value for this TPM ID with the tag's
			// random.
			keyCipher = db.operation("getOSRandom", PrivateProtocolStack.strTPMID);
			if (keyCipher != null)
	    	{
				keySync = true;
	    		cypher = myMath.getCommunicationCipherText(keyCipher, random); 
		    	keyCipher = null;
	    	}
			else
			{
	    		// With no stored key, a cipher is still built so the frame can be sent, but
	    		// keySync false later turns the result into MSG_RegisterNotYet.
	    		keyCipher = null;
				keySync = false;
				byte[] key = new byte[8];
				try {
					cypher = DESUtils.desEncrypt(key, random);
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
		}
		
		return cypher;
	}
	
	public void requestWorkingMode(IsoDepUtil mIsoDeputil)
	{
		// 12 bytes in total: the header plus an 8-byte payload whose placeholder bytes are
		// replaced by the phone ID.
		byte[] ReqWorkingMode = new byte[]{preByte, ReqWorkingModePayLoadLen, intFrameID, cmdReqWorkingMode,
				0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a};
		String strPhoneID ; 
		// The phone ID is read from whichever activity class matches this SDK level, the same
		// split sendMsgToUiThread uses for its handler.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			strPhoneID = NFCActivity.phoneID;
		}
		else
		{
			strPhoneID = NFCActivityLow.phoneID;
		}
		byte [] phoneID = null;
		try{
			// A decimal string is converted to the bytes of a long. Anything else goes to
			// imeiHexStringToBytes, including null, because Long.parseLong throws
			// NumberFormatException for null.
			long longphoneID = Long.parseLong(strPhoneID);
			phoneID = MyMath.longToByteArray(longphoneID);
		}catch(NumberFormatException e)
		{
			phoneID = MyMath.imeiHexStringToBytes(strPhoneID);
		}
		
		if (phoneID != null)
		{
			// The converted ID must be at least 8 bytes long, or arraycopy throws.
			System.arraycopy(phoneID, 0, ReqWorkingMode, 4, 8);
		}
		
		// Uses a 500 ms timeout with the single retry, so flagTransceive afterwards shows whether
		// any reply came back.
		returnData = mIsoDeputil.transceive(ReqWorkingMode, 500, true);
		
		intFrameID++;
	}
	
	public void reqExecFunction(IsoDepUtil mIsoDeputil)
	{
		byte[] ReqExecFunction = new byte[]{preByte, ReqExecFunctionPayLoadLen, intFrameID, cmdReqExecFunction, 
				0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b,
				0x0c, 0x0d, 0x0e, 0x0f, 0x10, 0x11, 0x12};
		
		String strPhoneID ; 
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			strPhoneID = NFCActivity.phoneID;
		}
		else
		{
			strPhoneID = NFCActivityLow.phoneID;
		}
		byte [] phoneID = null;
		try{
			long longphoneID = Long.parseLong(strPhoneID);
			phoneID = MyMath.longToByteArray(longphoneID);
		}catch(NumberFormatException e)
		{
			phoneID = MyMath.imeiHexStringToBytes(strPhoneID);
		}
		
		if (phoneID != null)
		{
			System.arraycopy(phoneID, 0, ReqExecFunction, 4, 8);
		}
		// Must run after isAuthenMode, which sets the type, strTPMID and random used here.
		byte[] cypher = getCypher(type);
		if (cypher != null && cypher.length == 8)
		{
			System.arraycopy(cypher, 0, ReqExecFunction, 12, 8);
		}
		
		returnData = mIsoDeputil.transceive(ReqExecFunction, 500, true);
		
		// A missing or malformed reply gets one resend with the length byte's high bit set, so
		// 0x10 becomes 0x90.
		if (!isRespReqExecFunction())
		{
			ReqExecFunction[1] |= 0x80;
			returnData = mIsoDeputil.transceive(ReqExecFunction, 500, true);
		}
		
		intFrameID++;
	}
	
	public boolean isRespException()
	{
		boolean bFlag = false;
		// Exception replies are 1 + 4 + 2 = 7 bytes long, with payload length 1 at byte 1 and 0x7f
		// at byte 3.
		if (returnData != null && returnData.length == respExceptionPayLoadLen + preLen + 2)
		{
			if (returnData[0] == preByte && returnData[1] == respExceptionPayLoadLen 
					&& returnData[3] == cmdException)
			{
				bFlag = true;
			}
		}
		return bFlag;
	}
	
	public boolean isRespReqtWorkingMode()
	{
		// Accepts 28-byte replies (authentication) or 20-byte replies whose byte 2 equals the
		// working-mode command value 0.
		boolean bFlag = false;
		//authen? or encrypt and non authen
		if ((returnData != null)  && ((returnData.length == 28 || returnData.length == 20))
				&& returnData[0] == preByte
				&& returnData[2] == cmdReqWorkingMode)
		{
			bFlag = true;
		}
		return bFlag;
	}
	
	public boolean isRespReqExecFunction()
	{
		boolean bFlag = false;
		// A valid exec-function reply is 0x0e + 4 + 2 = 20 bytes, with the payload length at byte
		// 1 and command 1 at byte 3.
		if (returnData != null && returnData.length == respReqExecFunctionPayLoadLen + preLen + 2)
		{
			if (returnData[0] == preByte && returnData[1] == respReqExecFunctionPayLoadLen
					&& returnData[3] == cmdReqExecFunction)
			{
				bFlag = true;
			}
		}
		return bFlag;
	}
	
	private void dealRespException()
	{
		// Error code 0 is reported as MSG_TPMBusy; any other code becomes a generic communication
		// failure.
		if (returnData[DTCPos] == busy)
		{
			sendMsgToUiThread(MyMsg.MSG_TPMBusy, 0); 
		}
		else
		{
			sendMsgToUiThread(MyMsg.MSG_CommunicationFail, 0);
		}
		
	}
	
	//true the authen mode, false the encrypt and non auth mode
	private boolean isAuthenMode()
	{
		boolean bAuthenMode = false; 

		getWorkMode();
		
		// Cleared so that a reply without a TPM ID never reuses the previous tag's value.
		strTPMID = "";
		
		if (workMode == workModeAuthen) //authen mode
		{
			// Mode 0 counts as authentication only when the reply is 28 bytes. A 20-byte mode-0
			// reply returns false without reading the type byte, so type keeps its earlier value.
			if (returnData.length == 28)
			{
				bAuthenMode = true;

				getType();
				getTPMID();
				getRandom();
			}
		}
		else
		{
			getType();
			// Non-authentication replies carry their result in the type byte. A type of 0xff skips
			// the TPM ID and later maps to MSG_CommunicationFail.
			if (type != (byte) 0xff  && returnData.length == 20)
			{
				getTPMID();
			}
		}
		
		
			
		return bAuthenMode;
	}
	
	private void getWorkMode()
	{
		workMode = returnData[workModePos];
	}
	
	private void getType()
	{
		type = returnData[typePos];
	}
	
	private void getTPMID()
	{
		byte[] TPMID = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 
				0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c};
		System.arraycopy(returnData, TPMIDPos, TPMID, 0, 12);
		strTPMID = MyMath.getHexStrFromByteArr(TPMID);
	}
	
	private void getRandom()
	{
		System.arraycopy(returnData, randomPos, random, 0, 8);
	}
	
	//fill the key with random bytes, retrying while it is all zero
	private void getNewKey()
	{
		SecureRandom secureRandom = new SecureRandom();
		for (int i = 0; i < key.length; i++)
		{
			key[i] = (byte)secureRandom.nextInt(256);
		}
		
		for (int i = 0; i < key.length; i++)
		{
			if (key[i] != 0)
			{
				return;
			}
		}
		
		this.getNewKey();
	}
	
	private void getKey()
	{
		DatabaseHelper db = new DatabaseHelper( communicationActivity );
		keyCipher = db.operation("getOSRandom", PrivateProtocolStack.strTPMID);
		if (keyCipher != null)//key exist
		{
			MyMath myMath = new MyMath();
			// The stored value is kept in cipher form. MyMath recovers the 8-byte key from it, and
			// the key is copied into the shared static key.
			byte[] keyExist = myMath.getCommunicationKeyCleanText(keyCipher);
			System.arraycopy(keyExist, 0, key, 0, 8);
		}
		else   //get new key
		{
			this.getNewKey();		
		}
	}
	
	public void DealResult(byte bCode)
	{
		// Statuses 1 to 3 each map to their own message. Each pair 4/5, 6/7, 8/9 and 10/11 sends
		// the same code, with arg1 0 for the even status and 1 for the odd one. Example: status 7
		// gives MSG_UnLock with arg1 1.
		switch (bCode)
		{
		case -1:    //0xff
			sendMsgToUiThread(MyMsg.MSG_CommunicationFail, 0);
			break;
		case 1:
			sendMsgToUiThread(MyMsg.MSG_NotAllowed, 0);
			break;
		case 2:
			sendMsgToUiThread(MyMsg.MSG_RegisterAlready, execFuncSuccess);
			break;
		case 3:
			sendMsgToUiThread(MyMsg.MSG_RegisterNotYet, 0);
			break;
		case 4:
			sendMsgToUiThread(MyMsg.MSG_DeleteOne, execFuncSuccess);
			break;
		case 5:
			sendMsgToUiThread(MyMsg.MSG_DeleteOne, execFuncSuccess + 1);
			break;
		case 6:
			sendMsgToUiThread(MyMsg.MSG_UnLock, execFuncSuccess);
			break;
		case 7:
			sendMsgToUiThread(MyMsg.MSG_UnLock, execFuncSuccess + 1);
			break;
		case 8: 
			sendMsgToUiThread(MyMsg.MSG_Register, execFuncSuccess);
			break;
		case 9:
			sendMsgToUiThread(MyMsg.MSG_Register, execFuncSuccess + 1);
			break;	
		case 10:
			sendMsgToUiThread(MyMsg.MSG_Light, execFuncSuccess);
			break;
		case 11:
			sendMsgToUiThread(MyMsg.MSG_Light, execFuncSuccess + 1);
			break;	
		default:
			sendMsgToUiThread(MyMsg.MSG_CommunicationFail, 0);
			break;
		}
	}
	
	public void DealNonAuthResult()
	{
		// In this mode the type byte from the working-mode reply is the final status.
		DealResult(type);
	}
	
	public void DealExecFunctionResult()
	{
		// Reports MSG_RegisterNotYet once, ignoring the status byte, and resets keySync for the
		// next tag.
		if (keySync == false)
		{
			sendMsgToUiThread(MyMsg.MSG_RegisterNotYet, 0);
			keySync = true;
		}
		else
		{
			byte bCode = returnData[statusCodePos];
			DealResult(bCode);
		}
		
	}

	public boolean execConnect(IsoDepUtil mIsoDeputil)
	{
		boolean bConnect = false;
		try
		{
			// Uses the isoDep field, so processIsoDepIntent must set it before calling this.
			isoDep.connect();
			cancelHeartBeatTimer();
			objectCommunicationKeep = new CommunicationKeep(mIsoDeputil);
			objectCommunicationKeep.startCommunicationKeep();
			bConnect = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			// When this returns false, processIsoDepIntent posts MSG_ConnectFail a second time.
			sendMsgToUiThread(MyMsg.MSG_ConnectFail, 0); 
		}
		return bConnect;
	}
	
	public void processIsoDepIntent(Tag tag) 
	{
		isoDep = IsoDep.get(tag);
		if (isoDep == null)
		{
			sendMsgToUiThread(MyMsg.MSG_UnSupportTag, 0); 
			return;
		}
		IsoDepUtil mIsoDeputil =new IsoDepUtil(isoDep);
		
		if (isoDep.isConnected() == false)
		{
			if (execConnect(mIsoDeputil) == false)
			{
				sendMsgToUiThread(MyMsg.MSG_ConnectFail, 0);
				return;
			}
		}
		else
		{
			// An already-open connection is closed and reopened, so every tag gets a fresh
			// connection and a new heartbeat.
			try {
				isoDep.close();
			} catch (IOException e) {
				e.printStackTrace();
				sendMsgToUiThread(MyMsg.MSG_ConnectFail, 0); 
				return;
			}
			if (execConnect(mIsoDeputil) == false)
			{
				sendMsgToUiThread(MyMsg.MSG_ConnectFail, 0);
				return;
			}
		}
		
		// The frame counter restarts at 0 for each tag.
		intFrameID = 0x00;
		
		requestWorkingMode(mIsoDeputil);
		// flagTransceive reflects only the request just sent, since every two-try transceive
		// clears it at the start.
		if (mIsoDeputil.getFlagTransceive())    //communication is ok
		{
			if (isRespReqtWorkingMode()) 
			{
				//authen
				if (isAuthenMode())
				{
					reqExecFunction(mIsoDeputil);
					if (mIsoDeputil.getFlagTransceive())   //communication is ok
					{
						if (isRespReqExecFunction())
						{
							DealExecFunctionResult();
						}
						else
						{
							if (isRespException())
							{
								dealRespException();
							}
							else
							{
								sendMsgToUiThread(MyMsg.MSG_CommunicationFail, 0); 
							}
							
						}
					}
					else
					{
						sendMsgToUiThread(MyMsg.MSG_CommunicationFail, 0);
					}
					
				}
				else
				{
					// A valid working-mode reply outside authentication mode ends the exchange
					// without a second frame.
					DealNonAuthResult();
				}
			}
			else if (isRespException())
			{
				dealRespException();
			}
			else
			{
				sendMsgToUiThread(MyMsg.MSG_CommunicationFail, 0);
			}
		}
		else
		{
			sendMsgToUiThread(MyMsg.MSG_CommunicationFail, 0);  
		}
	
	}
	
	private void sendMsgToUiThread(int MsgType, int result)
	{
		Message msg = new Message();
		
		// Copies MsgType into what and result into arg1 for each listed code. Unlisted codes still
		// send a message, with what left at 0.
		switch (MsgType)
		{
		case MyMsg.MSG_ConnectFail:
			msg.what = MyMsg.MSG_ConnectFail;
			msg.arg1 = result;
			break;
		case MyMsg.MSG_CommunicationFail:
			msg.what = MyMsg.MSG_CommunicationFail;
			msg.arg1 = result;
			break;
		case MyMsg.MSG_TPMBusy:
			msg.what = MyMsg.MSG_TPMBusy;
			msg.arg1 = result;
			break;	
		case MyMsg.MSG_RegisterNotYet:
			msg.what = MyMsg.MSG_RegisterNotYet;
			msg.arg1 = result;
			break;	
		case MyMsg.MSG_DeleteAllUser:
			msg.what = MyMsg.MSG_DeleteAllUser;
			msg.arg1 = result;
			break;	
		case MyMsg.MSG_DeleteOne:
			msg.what = MyMsg.MSG_DeleteOne;
			msg.arg1 = result;
			break;	
		case MyMsg.MSG_Register:
			msg.what = MyMsg.MSG_Register;
			msg.arg1 = result;
			break;	
		case MyMsg.MSG_RegisterAlready:
			msg.what = MyMsg.MSG_RegisterAlready;
			msg.arg1 = result;
			break;	
		case MyMsg.MSG_NotAllowed:
			msg.what = MyMsg.MSG_NotAllowed;
			msg.arg1 = result;
			break;	
		case MyMsg.MSG_UnLock:
			msg.what = MyMsg.MSG_UnLock;
			msg.arg1 = result;
			// Sleeps 500 ms on the calling thread before posting an unlock.
			delay(500);
			break;	
		case MyMsg.MSG_Light:
			msg.what = MyMsg.MSG_Light;
			msg.arg1 = result;
			break;	
		case MyMsg.MSG_EnterRegisterUserMode:
			msg.what = MyMsg.MSG_EnterRegisterUserMode;
			msg.arg1 = result;
			break;
		case MyMsg.MSG_EnterDeleteAdminMode:
			msg.what = MyMsg.MSG_EnterDeleteAdminMode;
			msg.arg1 = result;
			break;
		case MyMsg.MSG_EnterDeleteAllUserMode:
			msg.what = MyMsg.MSG_EnterDeleteAllUserMode;
			msg.arg1 = result;
			break;
		case MyMsg.MSG_EnterDeleteUserMode:
			msg.what = MyMsg.MSG_EnterDeleteUserMode;
			msg.arg1 = result;
			break;
		case MyMsg.MSG_EnterRegisterAdminMode:
			msg.what = MyMsg.MSG_EnterRegisterAdminMode;
			msg.arg1 = result;
			break;
		case MyMsg.MSG_PreEnterDeleteAllUserMode:
			msg.what = MyMsg.MSG_PreEnterDeleteAllUserMode;
			msg.arg1 = result;
			break;
		case MyMsg.MSG_EnterAdmin:
			msg.what = MyMsg.MSG_EnterAdmin;
			msg.arg1 = result;
			break;
		case MyMsg.MSG_UnSupportTag:
			msg.what = MyMsg.MSG_UnSupportTag;
			msg.arg1 = result;
			break;
		default:
			break;
		}
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			//新线程不能弹出Toast消息，但能从新线程发送消息给主线程(UI线程)，然后在主线程(UI线程)中显示Toast消息
			NFCActivity.mHandler.sendMessage(msg);  
		}
		else
		{
			NFCActivityLow.mHandler.sendMessage(msg); 
		}
	}
	
	//delay in milliseconds
	private void delay(long time)
	{
		try 
		{
			Thread.sleep(time);
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
	
	
}
