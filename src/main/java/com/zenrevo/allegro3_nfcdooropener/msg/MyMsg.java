/*
 * Integer codes that the NFC protocol code puts in Message.what when it posts tag outcomes,
 * admin-mode steps and card-emulation events to the UI thread's handler.
 */
package com.zenrevo.allegro3_nfcdooropener.msg;

public class MyMsg 
{
	 /**
	  * Values run from 1 to 28 with no gaps or repeats. sendMsgToUiThread switches on the number,
	  * so a new code needs an unused value.
	  */
	 public static final int MSG_NEWTechIntent = 1;//new tech intent
	 public static final int MSG_ConnectFail = 2;//connect fail
	 public static final int MSG_CommunicationFail = 3;// communication fail, wrong info
	 public static final int MSG_TPMBusy = 4;//tpm is busy
	 public static final int MSG_RegisterNotYet = 5;
	 /**
	  * PrivateProtocolStack sends MSG_UnLock, MSG_DeleteOne, MSG_Register and MSG_Light with arg1
	  * set to 0 for the success status and 1 for the paired failure status.
	  */
	 public static final int MSG_UnLock = 6;
	 public static final int MSG_EnterAdmin = 7;
	 
	 public static final int MSG_EnterRegisterUserMode = 8;//enter
	 public static final int MSG_EnterDeleteUserMode = 9;//enter
	 public static final int MSG_EnterRegisterAdminMode = 10;//enter
	 public static final int MSG_EnterDeleteAdminMode = 11;//enter
	 public static final int MSG_PreEnterDeleteAllUserMode = 12;
	 public static final int MSG_EnterDeleteAllUserMode = 13;//enter
	 public static final int MSG_DeleteAllUser = 14;
	 public static final int MSG_DeleteOne = 15;
	 public static final int MSG_Register = 16;
	 public static final int MSG_RegisterAlready = 17;
	 public static final int MSG_NotAllowed = 18;
	 
	 public static final int MSG_Light = 19;
	 
	 public static final int Msg_NewTag = 20;
	 
	 public static final int MSG_HCEAPDU = 21;		//hce has APDU send to app	
	 public static final int MSG_HCESELECT = 22;
	 public static final int MSG_HCEDEACTIVATED = 23;
	 public static final int MSG_HCEREPLY = 24;
	 public static final int MSG_UnSupportTag = 25;
	 public static final int MSG_DeleteOneHCE = 26;
	 public static final int MSG_RegisterHCE = 27;
	 public static final int MSG_Signal = 28;
}
