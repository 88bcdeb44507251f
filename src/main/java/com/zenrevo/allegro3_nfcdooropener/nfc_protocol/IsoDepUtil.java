/*
 * Wraps one IsoDep tag connection with three jobs: a class-wide locked transceive with a timeout
 * and an optional single retry, reading the tag's higher-layer or historical bytes, and raw block
 * reads and writes. The protocol stack and its heartbeat send all their frames through transceive.
 * A two-try call records in flagTransceive whether either attempt was answered, and callers must
 * read that flag right after the call. Block reads and writes each close and reopen the connection
 * before sending one command, and they judge success by a leading 0x00 byte.
 */
package com.zenrevo.allegro3_nfcdooropener.nfc_protocol;

import android.annotation.SuppressLint;
import android.nfc.tech.IsoDep;

import java.io.IOException;

//use IsoDep tech to communicate
@SuppressLint("NewApi") public class IsoDepUtil 
{
	private IsoDep mIsoDep;
	private String UID;
	private int MaxTransLen;
	/**
	 * getInformation caches this and getInfo reads it, so it is null until getInformation has run.
	 */
	private byte[] information;
	private byte[] ID;
	/**
	 * Zero means the block count is unknown, and readBlocks then reads the requested range without
	 * clamping it.
	 */
	private int blockNumber;
	private int oneBlockSize;
	/**
	 * Only transceive calls with bTwice set change this flag. It is true when one of the two
	 * attempts got a reply.
	 */
	private boolean flagTransceive;
	
	public IsoDepUtil(IsoDep mIsoDep)
	{
		this.mIsoDep = mIsoDep;
		// The tag ID is read once here for writeBlock, which copies it into each write command
		// starting at byte 2.
		ID = mIsoDep.getTag().getId();
	}
	
	public String getUID()
	{
		return UID;
	}
	
	public boolean getFlagTransceive()
	{
		return flagTransceive;
	}
	
	//synchronized communicate
	public byte[] transceive(byte[] data, int time, boolean bTwice)
	{
		// Locking on the class object makes exchanges from every IsoDepUtil instance take turns.
		// This stops the heartbeat timer thread from slipping a frame in between a protocol
		// request and its reply.
		synchronized(IsoDepUtil.class)
		{
			// Working on a copy means the retry's change to byte 1 never alters the caller's
			// array. data needs at least two bytes for that retry.
			byte[] buff = new byte[data.length];
			System.arraycopy(data, 0, buff, 0, data.length); 
            byte[] res = null;
           
            if (bTwice)
            {
            	// The flag is cleared first so that a true left from an earlier call cannot hide a
            	// failure in this one.
            	flagTransceive = false;
            }
            
        	mIsoDep.setTimeout(time); 
        	try  
        	{  
                res = mIsoDep.transceive(buff);  
                if (bTwice)
                {
                	flagTransceive = true;
                }
            }
            catch (IOException e)  
            {  
                e.printStackTrace();
                if (bTwice)
                {
                    //retry once with the high bit of the second byte set
                    buff[1]|=0x80;
                    // Example: a frame whose byte 1 is 0x10 is resent with 0x90. If that attempt
                    // also throws, flagTransceive ends false.
                    try
                    {
                    	mIsoDep.setTimeout(time); 
                    	res = mIsoDep.transceive(buff);  
                    	flagTransceive = true;
                    }
                    catch (IOException ex)  
                    {  
                        ex.printStackTrace();
                        flagTransceive = false;
                    }
                }
                else
                {
                	if (bTwice)
                	{
                		flagTransceive = false;
                	}
                }
            }
            // Returns null when every attempt threw. With bTwice false, null is the only sign of
            // failure, and the heartbeat relies on it.
            return res;  // hex data
        
		}
	}
	
	
	//get info from isodep
 	public byte[] getInformation() throws IOException    //first connect then get info
    {
 		MaxTransLen = mIsoDep.getMaxTransceiveLength();
    	information = mIsoDep.getHiLayerResponse();    //may be by 7816-4 mode, usually null
    	if (information == null)
    	{
    		information = mIsoDep.getHistoricalBytes();
    	}
        return information;
    }
 	
 	/**
 	 * getInformation must have stored a non-null array first, because printHexString walks the
 	 * array without a null check.
 	 */
 	public String getInfo()
 	{
		return printHexString(information);
      
 	}
 	
 	public int getMaxTransLen()
 	{
 		return MaxTransLen;
 	}
 	
 	public int getBlockNumber()
 	{
 		return blockNumber;
 	}
 	
 	public int getOneBlockSize()
 	{
 		return oneBlockSize;
 	}
 	
 	//sector to block
 	public int sectorToBlock(int sectorIndex)
 	{
 		int nLogBlockNo;
 		if (sectorIndex < 32)
 		{
 			// Sectors below 32 hold 4 blocks each, so sector 5 starts at block 20.
 			nLogBlockNo = sectorIndex * (4);
 		}
 		else
 		{
 			// From sector 32 on, sectors hold 16 blocks each after the first 128 blocks, so sector
 			// 33 starts at 128 + 16 = 144.
 			nLogBlockNo = 32 * 4 + (sectorIndex - 32) * 16;
 		}
 		return nLogBlockNo;
 	}
 	
 	@SuppressLint("NewApi") public byte[] readOneBlock(int position) throws IOException
 	{
 		 // The block index is cast to a single byte, so positions above 255 wrap: 256 becomes 0.
 		 byte[] cmd = new byte[]{(byte)0x30, (byte)position};
        byte[] buff = null;
         byte[] response;
         
         // Every read drops the connection and reopens it before sending the command.
         if (mIsoDep.isConnected())
         {
        	mIsoDep.close();
         }
        mIsoDep.connect();
        response = mIsoDep.transceive(cmd);
         
         // When the first byte is 0x00 it is stripped and the rest is returned. Any other first
         // byte gives null.
         if (response[0] == (byte)0x00) // check:has response or not
         {
             buff = new byte[response.length - 1]; 
             System.arraycopy(response, 1, buff, 0, response.length - 1);
         }
         return buff;
	}
	
 	public String readBlocks(int begin, int size) throws IOException
 	{
 		if (blockNumber > 0 && begin + size > blockNumber)    //0: the tag's block count is unknown
 		{
 			// Example: blockNumber 16, begin 14 and size 5 shrink size to 2, so blocks 14 and 15
 			// are read.
 			size = blockNumber - begin;
 		}
 		StringBuffer data = new StringBuffer();
 		for (int i = begin; i < begin + size; i++)
 		{
 			// Each block costs a reconnect inside readOneBlock, and an IOException on any block
 			// aborts the whole read.
 			byte[] block = readOneBlock(i);
 			data.append(block == null ? null : printHexString(block));    //a refused block reads "null"
 		}
 		
 		return data.toString();
 	}
 	
 	private String printHexString( byte[] b)
     {   
		StringBuffer s = new StringBuffer();
        for (int i = 0 ; i < b.length; i++)  
        {   
             // Masking with 0xFF turns negative bytes into 0..255. For example, 0x0A gives "a",
             // which is padded to "0a".
             String hex = Integer.toHexString(b[i] & 0xFF);   
             if (hex.length() == 1)
             {   
                 hex = '0' + hex;   
             }
              s.append(hex);   
         }   
         return s.toString();
     }
 	
	/*
	 * utils for write one block of the tag
	 */
 	public boolean writeBlock(int position, byte[] data) throws IOException
 	{
 		boolean bWriteSuccess = true;
        // Layout: byte 0 holds the flags, byte 1 the command, bytes 2..9 the tag ID, byte 10 the
        // block position and bytes 11..14 the data. The ID and the data must fit those ranges, and
        // any unused bytes stay zero.
        byte[] cmd = new byte[15];
        cmd[0] = (byte) 0x22; // FLAGS
        cmd[1] = (byte) 0x21; // CMD
        System.arraycopy(ID, 0, cmd, 2, ID.length); //UID
        cmd[10] = (byte)position;
        System.arraycopy(data, 0, cmd, 11, data.length);

        if (mIsoDep.isConnected())
        {
        	mIsoDep.close();
        }
        
        mIsoDep.connect();
        // Success depends only on the first response byte being 0x00.
        byte[] rsp = mIsoDep.transceive(cmd);
        //check response
        if (rsp[0] == (byte)0x00)
        {
        	bWriteSuccess = true;
        }
        else
        {
        	bWriteSuccess = false;
        }
        return bWriteSuccess;
        
 	}
	
}
