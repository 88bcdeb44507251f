/*
 * Keeps app settings in an SQLite database with two tables. config0 holds one entry-password row
 * plus one row per outdoor station, whose type is "Outdoor Station N" and which carries a
 * password, an ID and an alias. config1 holds a single row with id "0" and Time and Count text.
 * The operation overloads route string commands to the update, delete and query helpers, most of
 * which open a database handle and close it before returning. Station numbers live only in the
 * type text, so addOS fills the lowest free number and ID-based deletion shifts higher numbers
 * down by one.
 */
package com.zenrevo.allegro3_nfcdooropener.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrevo.allegro3_nfcdooropener.R;
import com.zenrevo.allegro3_nfcdooropener.math.MyMath;
import com.zenrevo.allegro3_nfcdooropener.phoneinfo.DeviceUUID;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "shelly_db";
	private static final String TABLE_NAME0 = "config0";
	private static final String TABLE_NAME1 = "config1";
	/**
	 * Raising this makes onUpgrade drop both tables and recreate their default rows, which
	 * discards every stored station.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final String ENTRY_PASSWORD_TYPE = "entryPassword";
	public static final String  FIELD_TYPE_NAME = "type";
	public static final String  FIELD_TYPE_DATATYPE = "varchar(20)";
	public static final String FIELD_PWD_NAME = "pwdValue";
	public static final String FIELD_PWD_DATATYPE = "varchar(128)";
	public static final String FIELD_ID_NAME = "ID";
	public static final String FIELD_ID_DATATYPE = "varchar(20)";
	public static final String FIELD_ALIAS_NAME = "Alias";
	public static final String FIELD_ALIAS_DATATYPE = "varchar(20)";
	public static final String FIELD_TIME_NAME = "Time";
	public static final String FIELD_TIME_DATATYPE = "varchar(20)";
	public static final String FIELD_COUNT_NAME = "Count";
	public static final String FIELD_COUNT_DATATYPE = "varchar(2)";
	public static final String FIELD_ID1_NAME = "id";
	public static final String FIELD_ID1_DATATYPE = "varchar(2)";
	public static final String OS_TYPE = "Outdoor Station ";
	public Context context;
	/**
	 * Set once in the constructor to the device UUID. Its digest is the entry password written by
	 * onCreate, clear and deleteEntryPwd.
	 */
	public String noPasswdCleanStr = null;
	public String phoneID = null;
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		noPasswdCleanStr = DeviceUUID.getUUID(context);
		phoneID = noPasswdCleanStr;
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		MyMath   myMath = new MyMath(); 
		// The inserts list no columns, so their values must stay in the same order as the columns
		// in these create statements.
		String sql_create0 = "Create table config0(type varchar(20),pwdValue varchar(128),ID varchar(20),Alias varchar(20))";
		String sql_insert0 = "insert into config0 values('entryPassword','" + myMath.getDigestText(this,noPasswdCleanStr) +"','0','0')";
		String sql_create1 = "Create table config1(Time varchar(20),Count varchar(2),id varchar(2))";
		// config1 gets exactly one row, id "0", with empty Time and Count "5"; every Time and
		// Count getter and setter addresses that row.
		String sql_insert1 = "insert into config1 values('','5','0')";
		db.execSQL(sql_create0);
		db.execSQL(sql_create1);
		db.execSQL(sql_insert0);
		db.execSQL(sql_insert1);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Ignores both version numbers: every upgrade rebuilds the tables from scratch.
		String sql = " DROP TABLE IF EXISTS config0";
		db.execSQL(sql);
		sql = " DROP TABLE IF EXISTS config1";
		db.execSQL(sql);
		onCreate(db);
	}
	
	/**
	 * Resets both tables to the same default rows as onCreate, so all stations and any changed
	 * entry password are removed.
	 */
	public void clear() {
		MyMath   myMath = new MyMath(); 
		SQLiteDatabase db = getWritableDatabase();  
		db.delete(TABLE_NAME0, null, null); 
		String sql_insert = "insert into config0 values('entryPassword','" + myMath.getDigestText(this,noPasswdCleanStr) +"','0','0')";
		db.execSQL(sql_insert);
		db.delete(TABLE_NAME1, null, null); 
		sql_insert = "insert into config1 values('','5','0')";
		db.execSQL(sql_insert);
		db.close();
	}
	public long insertItem(String type,String pwdValue,String ID,String alias) {  
		long res = 0;
		// Returns 0 without writing when a row of this type already exists; otherwise returns the
		// result of SQLiteDatabase.insert, the new row id or -1 on failure.
		if(hasItemByType(type)== true){
			return res;
		}
		else{
        ContentValues cv = new ContentValues();  
        cv.put(FIELD_TYPE_NAME, type);
        cv.put(FIELD_PWD_NAME, pwdValue);
        cv.put(FIELD_ID_NAME,ID);
        cv.put(FIELD_ALIAS_NAME,alias);
        SQLiteDatabase database = getWritableDatabase();  
        res = database.insert(TABLE_NAME0, null, cv);  
        database.close();  
		}
        return res;  
      
    } 
	/**
	 * Removes every row with this exact type and leaves the other station numbers unchanged.
	 */
	public void deleteByType(String type) {  
        SQLiteDatabase db = getWritableDatabase();  
        String where = FIELD_TYPE_NAME + "=?";  
        String[] whereValue = { type };  
        db.delete(TABLE_NAME0, where, whereValue);  
        db.close();  
    }  
	public int deleteByID(String ID) {  
        SQLiteDatabase db = getWritableDatabase(); 
        int delTypeID = 0;
        // Reads the type of each row with this ID before deleting, so the station number can be
        // returned. When several rows match, the last one read wins; with no match the result
        // stays 0.
        Cursor cursor = db.query(TABLE_NAME0, new String[] { FIELD_TYPE_NAME }, FIELD_ID_NAME + "=?",  
                new String[] { ID }, null, null, null);  
        while (cursor.moveToNext()) {  
        	String delTypeValue = cursor.getString(cursor.getColumnIndex(FIELD_TYPE_NAME));
        	if(null!=delTypeValue){
        		// Drops the 16-character "Outdoor Station " prefix and parses the rest, e.g.
        		// "Outdoor Station 3" gives 3. This assumes the type starts with that prefix.
        		delTypeID = Integer.parseInt(delTypeValue.substring(OS_TYPE.length()));
        	}
        }  
        cursor.close();   	
        String where = FIELD_ID_NAME + "=?";  
        String[] whereValue = { ID };  
        db.delete(TABLE_NAME0, where, whereValue);  
        db.close(); 
        return delTypeID;
    }  
	/**
	 * Renames each station numbered above start to one lower. Example: entry row plus stations 1
	 * and 3 after station 2 is deleted gives getCount() 3, so i runs 1..2. 3 becomes 2, then a
	 * rename of 4 matches nothing.
	 */
	public void decreaseOSTypeID(int start) {  
        SQLiteDatabase db = getWritableDatabase(); 
        int i;
        String sOld,sNew;
        String where = FIELD_TYPE_NAME + "=?";  
        // getCount() is re-read each pass and includes the entry-password row. Iterations past the
        // last station update no rows.
        for(i=1;i<=getCount()-1;i++){
        	sOld = OS_TYPE + (start + i);
        	sNew = OS_TYPE + (i-1+start);
            String[] whereValue = { sOld };  
            ContentValues cv = new ContentValues();  
            cv.put(FIELD_TYPE_NAME, sNew); 
            db.update(TABLE_NAME0, cv, where, whereValue);   
        }
        db.close(); 
    }  
	
	/**
	 * Only updates an existing row; if no row has this type nothing is written and no row is
	 * added.
	 */
	public void updatePwdByType(String type, String pwdValue) {  
        SQLiteDatabase db = getWritableDatabase();  
        String where = FIELD_TYPE_NAME + "=?";  
        String[] whereValue = { type };  
        ContentValues cv = new ContentValues();  
        cv.put(FIELD_PWD_NAME, pwdValue);  
        db.update(TABLE_NAME0, cv, where, whereValue);  
        db.close();  
    }  
    
    public void updateAliasByType(String type, String alias) {  
        SQLiteDatabase db = getWritableDatabase();  
        String where = FIELD_TYPE_NAME + "=?";  
        String[] whereValue = { type };  
        ContentValues cv = new ContentValues();  
        cv.put(FIELD_ALIAS_NAME, alias);  
        db.update(TABLE_NAME0, cv, where, whereValue);  
        db.close();  
    } 
    public void updatePwdByID(String pwdValue, String ID) {  
        SQLiteDatabase db = getWritableDatabase();  
        String where = FIELD_ID_NAME + "=?";  
        String[] whereValue = { ID };  
        ContentValues cv = new ContentValues();  
        cv.put(FIELD_PWD_NAME, pwdValue);  
        db.update(TABLE_NAME0, cv, where, whereValue);  
        db.close();  
    }   
	/**
	 * Returns null when no row matches; if several match, the last value read is returned.
	 */
	private String queryPwdByType(String type) { 
		String res = null; 
        SQLiteDatabase db = getWritableDatabase(); 
        Cursor cursor = db.query(TABLE_NAME0, new String[] { FIELD_PWD_NAME }, FIELD_TYPE_NAME + "=?",  
                new String[] { type }, null, null, null);  
        while (cursor.moveToNext()) {  
        	res = cursor.getString(cursor.getColumnIndex(FIELD_PWD_NAME));
        }  
        cursor.close();   
        db.close();  
        return res; 
          
    } 
	/**
	 * Reads the pwdValue column of the row whose ID matches, or null if there is none.
	 */
	private String queryRandomById(String id) { 
		String res = null; 
        SQLiteDatabase db = getWritableDatabase(); 
        Cursor cursor = db.query(TABLE_NAME0, new String[] { FIELD_PWD_NAME }, FIELD_ID_NAME + "=?",  
                new String[] { id }, null, null, null);  
        while (cursor.moveToNext()) {  
        	res = cursor.getString(cursor.getColumnIndex(FIELD_PWD_NAME));
        }  
        cursor.close();   
        db.close();  
        return res; 
          
    } 
	private String queryAliasByType(String type) { 
		String res = null; 
        SQLiteDatabase db = getWritableDatabase(); 
        Cursor cursor = db.query(TABLE_NAME0, new String[] { FIELD_ALIAS_NAME }, FIELD_TYPE_NAME + "=?",  
                new String[] { type }, null, null, null);  
        while (cursor.moveToNext()) {  
        	res = cursor.getString(cursor.getColumnIndex(FIELD_ALIAS_NAME));
        }  
        cursor.close();   
        db.close();  
        return res;  
    }   
	/**
	 * Counts every config0 row, including the entry-password row when present.
	 */
	private int getCount() {
		int count = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME0, null, null, null, null, null, null);
		if(cursor!=null)
		{
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	/**
	 * True when at least one config0 row has exactly this type.
	 */
	public boolean hasItemByType(String type) { 
		boolean flag = false;
        SQLiteDatabase db = getWritableDatabase();  
        Cursor cursor = db.query(TABLE_NAME0, null, FIELD_TYPE_NAME + "=?", new String[] { type }, null, null, null); 
        if(cursor.moveToFirst()){
        	flag = true;
        }
        cursor.close();
        db.close();
        return flag;        
    }   
	public String operation(String cmd,String pwdValue){
		MyMath   myMath = new MyMath(); 
		// Both commands store only the digest of pwdValue and overwrite the existing
		// entry-password row.
		if(cmd.equals("addEntryPwd")){
			updatePwdByType(ENTRY_PASSWORD_TYPE,myMath.getDigestText(this,pwdValue));
		}
		if(cmd.equals("modifyEntryPwd")){
			updatePwdByType(ENTRY_PASSWORD_TYPE,myMath.getDigestText(this,pwdValue));
		}
		// Here the second argument is a station ID, not a password.
		if(cmd.equals("getOSRandom")){
			return queryRandomById(pwdValue);
		}
		// Deletes by ID and then renumbers the remaining stations; an ID that matches no station
		// renumbers nothing. The index-based deleteOS below does not renumber.
		if(cmd.equals("deleteOS")){
			int delID = deleteByID(pwdValue);
			if(delID > 0){
				decreaseOSTypeID(delID);
			}
		}
		return null;
	}
	/**
	 * addOS numbers new stations from 1. getCount() includes the entry-password row when it
	 * exists, so it already equals the next free number. Example: entry row plus 2 stations gives
	 * 3 rows, so the new type is "Outdoor Station 3". A gap left by the index-based deleteOS is
	 * filled first, e.g. stations 1 and 3 give "Outdoor Station 2".
	 */
	public void operation(String cmd,String pwdValue,String IDValue){
		int osIndex;
		String type ;
		if(cmd.equals("addOS")){
			if(hasItemByType(ENTRY_PASSWORD_TYPE)==true){
				osIndex = getCount();
			}
			else{
				// Without the entry-password row, the count equals the number of stations, so one
				// is added to reach the next number.
				osIndex = getCount()+1;
			}
			for(int i=1;i<osIndex;i++){
				if(!hasItemByType(OS_TYPE + i)){
					osIndex = i;
					break;
				}
			}
			type = OS_TYPE + osIndex;
			// The new station starts with an empty alias. If the type already exists, insertItem
			// writes nothing.
			insertItem(type,pwdValue,IDValue,"");
		}
		if(cmd.equals("updateOSPWD")){
			// Stores pwdValue as given, with no digest, on every row whose ID matches.
			updatePwdByID(pwdValue,IDValue);
		}
	}
	public void operation(String cmd,int index,String remark){
		String type ;
		if(cmd.equals("modifyOS")){
			// index is the station number in the type text; an unknown number changes no row.
			type = OS_TYPE + index;
			updateAliasByType(type,remark);
		}
	}
	public String operation(String cmd,int index){
		String type ;
		String res = null;
		// getOSRemark returns the alias, or null when the station is missing; deleteOS removes by
		// number without renumbering and returns null.
		type = OS_TYPE + index;
		if(cmd.equals("getOSRemark")){
			res = queryAliasByType(type);
		}
		if(cmd.equals("deleteOS")){
			deleteByType(type);
		}
		return res;
	}
	public String operation(String cmd){
		String res = null;
		if(cmd.equals("deleteEntryPwd")){
			// Resets the entry password to the digest of the device UUID instead of deleting the
			// row. The row therefore stays in place for later updates and for addOS counting.
			operation("modifyEntryPwd",noPasswdCleanStr);
		}
		if(cmd.equals("getEntryPwd")){
			res = queryPwdByType(ENTRY_PASSWORD_TYPE);
		}
		return res;
	}
	/**
	 * Returns false when another station, other than number iSelf, already shows this alias.
	 * Stations 1..getCount()-1 are checked, e.g. entry row plus 2 stations checks 1 and 2.
	 */
	public  boolean isAliasLonely(String Alias, int iSelf){
		boolean bIsAliasLonely = true;
		for(int i=1;i<getCount();i++){
			if(iSelf!=i){
				String AliasExit;
				String type = OS_TYPE + i;
				AliasExit = queryAliasByType(type);
				// A station with an empty alias is compared under the default name from
				// R.string.os. A null alias from a missing station is left as is, and equals then
				// returns false.
				if("".equals(AliasExit)){
					AliasExit = context.getString(R.string.os);
				}
				if(Alias.equals(AliasExit)){
					bIsAliasLonely = false;
					break;
				}
			}
		}
		return bIsAliasLonely;
	}
	/**
	 * Returns the Time text of the id "0" row, or null if that row is missing.
	 */
	public String getTimeStr(){
		String   res = null;
		SQLiteDatabase db = getWritableDatabase(); 
		    Cursor cursor = db.query(TABLE_NAME1,  
		            new String[] { FIELD_TIME_NAME }, FIELD_ID1_NAME + "=?",  
		            new String[] { "0" }, null, null, null);  
		    while (cursor.moveToNext()) {  
		        res = cursor.getString(cursor.getColumnIndex(FIELD_TIME_NAME));  
		    }  
		    cursor.close();   
		    db.close();  
		    return res; 
      
	}
	/**
	 * Count is stored as text and starts as "5"; callers get a string, not a number.
	 */
	public String getCountStr(){
		String   res = null;
		SQLiteDatabase db = getWritableDatabase(); 
		    Cursor cursor = db.query(TABLE_NAME1,  
		            new String[] { FIELD_COUNT_NAME }, FIELD_ID1_NAME + "=?",  
		            new String[] { "0" }, null, null, null);  
		    while (cursor.moveToNext()) {  
		        res = cursor.getString(cursor.getColumnIndex(FIELD_COUNT_NAME));  
		    }  
		    cursor.close();   
		    db.close();  
		    return res; 
      
	}	
	/**
	 * Only updates the id "0" row, so nothing is written if clear or onCreate has not created it.
	 */
	public void setTimeStr(String Value){
		SQLiteDatabase db = getWritableDatabase();  
        String where = FIELD_ID1_NAME + "=?";  
        String[] whereValue = { "0" };  
        ContentValues cv = new ContentValues();  
        cv.put(FIELD_TIME_NAME, Value);  
        db.update(TABLE_NAME1, cv, where, whereValue);  
        db.close(); 
	}
	public void setCountStr(String Value){
		SQLiteDatabase db = getWritableDatabase();  
        String where = FIELD_ID1_NAME + "=?";  
        String[] whereValue = { "0" };  
        ContentValues cv = new ContentValues();  
        cv.put(FIELD_COUNT_NAME, Value);  
        db.update(TABLE_NAME1, cv, where, whereValue);  
        db.close();
	}
}
