/*
 * Stores account rows and per-appliance electricity unit prices in the SQLite database
 * "SMARTLINK", and migrates a version-1 schema to version 2. ApplianceInfo is used as the row
 * carrier for AccountInfo: serial holds userId, model holds loginId, address holds terminalAppId
 * and note holds nickname. Price rows are keyed by the sytalinNode/sytalinObject pair and hold one
 * integer column per AccountRecord.columnNames entry, read and written by name in that array's
 * order. Most writes update first and insert only when no row matched. Methods that take a
 * SQLiteDatabase accept null and then open the helper's own database.
 */
package smartlink.appliance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.sytalin.DeviceInfo;

import java.util.ArrayList;

public class AccountDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Table names are concatenated straight into SQL, so they must stay plain identifiers.
	 */
	public static final String ACCOUNT_INFO_TABLE_NAME = "AccountInfo";
	public static final String ELECTRICITY_UNIT_PRICE_TABLE_NAME = "ElectricityUnitPrice";

	/**
	 * Column names for AccountInfo; getAccountInfo also accepts these as its column argument.
	 */
	public static final String LOGIN_ID = "loginId";
	public static final String USER_ID = "userId";
	public static final String TERMINAL_APP_ID = "terminalAppId";
	public static final String NICKNAME = "nickname";
	
	/**
	 * Together these two columns identify one price row in every query, update and delete below.
	 */
	public static final String SYTALIN_NODE = "sytalinNode";
	public static final String SYTALIN_OBJECT = "sytalinObject";
	
	private static final int AC53_DatabaseVersion = 2;
	
	/**
	 * SQLiteOpenHelper compares this with the stored version on open and calls onUpgrade when it
	 * is higher.
	 */
	private static final int DATABASE_VERSION = AC53_DatabaseVersion;
	
	/**
	 * No database is opened here; the file is created or upgraded on the first getReadableDatabase
	 * or getWritableDatabase call.
	 */
	public AccountDatabaseHelper(Context context){
		super(context, "SMARTLINK", null, DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "onCreate"); }

		StringBuffer query;
		//--AccountInfo table--
		query = new StringBuffer();
		query.append("create table if not exists ")
			.append(ACCOUNT_INFO_TABLE_NAME)
			.append("(");
		// onCreate only runs when no database file exists, so a fresh install gets the loginId
		// column directly and never runs the loginId migration.
		query.append(USER_ID + " text primary key, ")
			.append(LOGIN_ID + " text, ")
			.append(TERMINAL_APP_ID + " text, ")
			.append(NICKNAME + " text").append(")");
		db.execSQL(query.toString());
		
		//--ElectricityUnitPrice table--
		query = new StringBuffer();
		query.append("create table if not exists ")
			.append(ELECTRICITY_UNIT_PRICE_TABLE_NAME)
			.append("(");
		// With columnNames {"p1","p2"} this builds: create table if not exists
		// ElectricityUnitPrice(sytalinNode text, sytalinObject text, p1 integer, p2 integer). The
		// last-comma rule assumes columnNames has at least one entry.
		query.append(SYTALIN_NODE + " text, ")
			.append(SYTALIN_OBJECT + " text, ");
		// The price columns follow AccountRecord.columnNames, and reads look them up by the same
		// names, so renaming or adding an entry changes what existing databases must contain.
		for (int i=0; i<AccountRecord.columnNames.length; ++i) {
			if (i == AccountRecord.columnNames.length-1) {
				query.append(AccountRecord.columnNames[i] + " integer");
			} else {
				query.append(AccountRecord.columnNames[i] + " integer, ");
			}
		}
		query.append(")");
		db.execSQL(query.toString());
	}

	/**
	 * Copies each account's userId into loginId and clears userId in one transaction. With no rows
	 * it commits nothing; if any row update fails or throws, setTransactionSuccessful is skipped
	 * and endTransaction rolls back every row change made here.
	 */
	private void migrateLoginIds(SQLiteDatabase db) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "addUserInfoInAccountInfoTable"); }

		if (db == null) {
			db = this.getWritableDatabase();
		}

		db.beginTransaction();
		try {
			// getAccountInfoList returns null, not an empty list, when the table has no rows.
			ArrayList accountInfoList = getAccountInfoList(db);
			if (accountInfoList == null) {
				db.setTransactionSuccessful();
				return;
			}
			//userIdの値をloginIdに移行
			if (updateLoginIdFromUserId(accountInfoList, db) == false) {
				if (Logger.warnEnabled) { Logger.warn(getClass(), "addUserInfoInAccountInfoTable  update loginId failure."); }
				// Returning before setTransactionSuccessful makes the finally block's
				// endTransaction roll back.
				return;
			}
			
			db.setTransactionSuccessful();

		} catch (Exception e) {
			// The exception is not rethrown, so onUpgrade carries on and still drops BoxIdInfo.
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "onUpgrade"); }

		// Steps run in a fixed order: add the loginId column, fill it from userId, then drop
		// BoxIdInfo.
		if (newVersion > oldVersion) {
			StringBuffer query;
			query = new StringBuffer();
			query.append("alter table ")
				.append(ACCOUNT_INFO_TABLE_NAME)
				.append(" add column ")
				.append(LOGIN_ID + " text")
				.append(" after " + USER_ID);
			// Must run before migrateLoginIds, whose updates write the loginId column.
			db.execSQL(query.toString());

			migrateLoginIds(db);

			// The statement has no "if exists" clause, so the upgrade needs BoxIdInfo to be
			// present in the old database.
			db.execSQL("drop table BoxIdInfo");
		}
	}
	
	
	
	/**
	 * For each account, sets loginId to the value read from userId and sets userId to null,
	 * matching the row by that userId. Example: a row with userId "u1" and loginId null becomes
	 * loginId "u1", userId null. Null list entries are skipped; the first update that matches no
	 * row returns false, leaving earlier updates to the caller's transaction.
	 */
	private boolean updateLoginIdFromUserId(ArrayList accountInfoList, SQLiteDatabase db) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "updateToLoginIdFromUserId  accountInfoList:" + accountInfoList); }
		
		if (db == null) {
			db = this.getReadableDatabase();
		}

		if (accountInfoList == null) {
			return false;
		}
		
		int listCount = accountInfoList.size();
		for (int i=0; i<listCount; ++i) {
			// The list holds raw objects; any element that is not an ApplianceInfo throws
			// ClassCastException here.
			ApplianceInfo acnt = (ApplianceInfo)accountInfoList.get(i);
			if (acnt != null) {
				ContentValues values = new ContentValues();
				values.put(LOGIN_ID, acnt.getSerial());  //LoginID
				values.putNull(USER_ID);

				if (Logger.debugEnabled) { Logger.debug(getClass(), "updateToLoginIdFromUserId  loginId:" + acnt.getModel() + ", userId:" + acnt.getSerial()); }  //for debug
				
				int cnt = db.update(ACCOUNT_INFO_TABLE_NAME, values, USER_ID + "=?", new String[] {String.valueOf(acnt.getSerial())});
				
				if (cnt==0) {
					if (Logger.errorEnabled) { Logger.error(getClass(), "Can't udpate loginId and userId."); }
					return false;
				}
			}
		}
		return true;
	}	
	
	
	/**
	 * Reads every AccountInfo row in no set order and maps each into an ApplianceInfo; returns
	 * null when the table is empty, so callers must check for null before iterating.
	 */
	public ArrayList getAccountInfoList(SQLiteDatabase db) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "getAccountInfoList"); }

		if (db == null) {
			db = this.getReadableDatabase();
		}

		Cursor cursor = db.query(
				ACCOUNT_INFO_TABLE_NAME,
				new String[] {USER_ID, LOGIN_ID, TERMINAL_APP_ID, NICKNAME},  //select columns
				null,  //where name
				null,  //where values. "where name = ?"のcolumns部分を配列で渡す
				null,  //group by
				null,  //having
				null   //order by
				);
		int iUserId= cursor.getColumnIndex(USER_ID);
		int iLoginId= cursor.getColumnIndex(LOGIN_ID);
		int iTerminalAppId= cursor.getColumnIndex(TERMINAL_APP_ID);
		int iNickname= cursor.getColumnIndex(NICKNAME);
		int rowCount = cursor.getCount();
		if (rowCount==0){
			cursor.close();
			return null;
		}
		// rowCount is above zero here, so the do-while reads the first row before advancing.
		cursor.moveToFirst();
		ArrayList accountInfoList = new ArrayList();
		do {
			ApplianceInfo info = new ApplianceInfo();
			info.setSerial(cursor.getString(iUserId));  //UserId
			info.setModel(cursor.getString(iLoginId));  //LoginID
			info.setAddress(cursor.getString(iTerminalAppId));
			info.setNote(cursor.getString(iNickname));
			accountInfoList.add(info);
		} while (cursor.moveToNext());
		cursor.close();
		return accountInfoList;
	}
	
	/**
	 * 電力量引数の価格を取得する
	 * @param sytalinNode
	 * @param sytalinObject
	 * @return AccountRecord
	 */
	public AccountRecord getElectricityUnitPriceInfo(String sytalinNode, String sytalinObject) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "getElectricityUnitPriceInfo  sytalinNode:" + sytalinNode + ", sytalinObject:" + sytalinObject); }

		// The writable database is opened although this method only reads.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(
				ELECTRICITY_UNIT_PRICE_TABLE_NAME,
				null,  // all columns
				SYTALIN_NODE + "=?" + " AND " + SYTALIN_OBJECT + "=?",  //where name
				new String[] {String.valueOf(sytalinNode), String.valueOf(sytalinObject)},  //where value。"where name = ?"のcolumns部分を配列で渡す
				null,  //group by
				null,  //having
				null   //order by
				);
		// With no matching row the caller gets a new default record, not null, and sytalinNode and
		// sytalinObject are left unset. Only the first matching row is read.
		AccountRecord record = new AccountRecord();
		int count = cursor.getCount();
		if (count==0) {
			cursor.close();
			return record;
		}
		cursor.moveToFirst();
		record.sytalinNode = sytalinNode;
		record.sytalinObject = sytalinObject;
		for (int i=0; i<AccountRecord.columnNames.length; ++i) {
			// Columns are found by name, so their physical order in the table does not matter;
			// prices.set relies on the new record's list already holding at least
			// columnNames.length entries.
			int idx = cursor.getColumnIndex(AccountRecord.columnNames[i]);
			record.prices.set(i, cursor.getInt(idx));
		}
		
		cursor.close();
		return record;
	}
	
	/**
	 * 電力量引数の価格を登録する
	 * @param record
	 */
	public void setElectricityUnitPrice(AccountRecord record) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "setElectricityUnitPrice  info:" + record); }

		// A null record or null price list writes nothing.
		if (record == null) {
			return;
		}
		if (record.prices == null) {
			return;
		}
				
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(SYTALIN_NODE, record.sytalinNode);
		values.put(SYTALIN_OBJECT, record.sytalinObject);
		// prices are written by position into columnNames[i]; each element must be an Integer for
		// the cast, and a list longer than columnNames throws ArrayIndexOutOfBoundsException.
		for (int i=0; i<record.prices.size(); ++i) {
			values.put(AccountRecord.columnNames[i], (Integer) record.prices.get(i));
		}
		
		// Upsert by node/object pair: the first save for a pair finds no row and inserts, later
		// saves update that row in place.
		int cnt = db.update(ELECTRICITY_UNIT_PRICE_TABLE_NAME,
				values,
				SYTALIN_NODE + "=?" + " AND " + SYTALIN_OBJECT + "=?",
				new String[] {String.valueOf(record.sytalinNode), String.valueOf(record.sytalinObject)}
				);
		//insert
		if (cnt==0){
			db.insert(ELECTRICITY_UNIT_PRICE_TABLE_NAME, "", values);
		}

	}

	/**
	 * Returns false when no AccountInfo row has the given loginId; otherwise sets the nickname on
	 * every matching row.
	 */
	public boolean updateNickname(String loginId, String nickname) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "getAccountInfoFromUserId  loginId:" + loginId + ", nickname:" + nickname); }

		SQLiteDatabase db = this.getWritableDatabase();
		if (updateNicknameForLoginId(loginId, nickname, db) == false) {
			return false;
		}

		return true;
	}
	
	/**
	 * Writes all four columns to the rows whose loginId equals acnt's model value; when none
	 * match, a new row is inserted with the same values.
	 */
	public void updateAccountInfo(ApplianceInfo acnt) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "updateAccountInfo  acnt:" + acnt); }
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(USER_ID, acnt.getSerial());
		values.put(LOGIN_ID, acnt.getModel());
		values.put(TERMINAL_APP_ID, acnt.getAddress());
		values.put(NICKNAME, acnt.getNote());
		int cnt = db.update(ACCOUNT_INFO_TABLE_NAME,
				values,
				LOGIN_ID+"=?",
				new String[] {String.valueOf(acnt.getModel())}
				);
		if(cnt == 0){
			db.insert(ACCOUNT_INFO_TABLE_NAME, "", values);
		}
	}
	
	/**
	 * Renames a login id using the writable database; false means no row had beforeLoginId.
	 */
	public boolean updateLoginId(String beforeLoginId, String afterLoginId) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "getAccountInfoFromUserId  beforeLoginId:" + beforeLoginId + ", afterLoginId:" + afterLoginId); }

		SQLiteDatabase db = this.getWritableDatabase();
		if (updateLoginIdWithDatabase(beforeLoginId, afterLoginId, db) == false) {
			return false;
		}

		return true;
	}
	
	
	/**
	 * Every row whose loginId equals beforeLoginId is changed, so duplicates are all renamed
	 * together.
	 */
	public boolean updateLoginIdWithDatabase(String beforeLoginId, String afterLoginId, SQLiteDatabase db) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "getAccountInfoFromUserId  beforeLoginId:" + beforeLoginId + ", afterLoginId:" + afterLoginId); }

		if (db == null) {
			db = this.getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put(LOGIN_ID, afterLoginId);
		
		int cnt = db.update(ACCOUNT_INFO_TABLE_NAME, values, LOGIN_ID + "=?", new String[] {String.valueOf(beforeLoginId)});
		if (cnt==0) {
			if (Logger.errorEnabled) { Logger.error(getClass(), "Can't udpate loginId.  beforeLoginId:" + beforeLoginId + ", afterLoginId:" + afterLoginId); }
			return false;
		}
		
		return true;
	}
	
	/**
	 * ElectricityUnitPriceテーブルのレコードを全削除する
	 */
	public void deleteElectricityUnitPrice(){
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "deleteElectricityUnitPrice"); }
		
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause makes delete remove every row in the table.
		db.delete(ELECTRICITY_UNIT_PRICE_TABLE_NAME, null, null);
	}
	
	/**
	 * @param list ペアリング済み家電情報
	 */
	public void deleteNotPairingElectricityUnitPriceInfo(ArrayList list){
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "deleteNotPairingElectricityUnitPriceInfo"); }

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(ELECTRICITY_UNIT_PRICE_TABLE_NAME, null, null, null, null, null, null);
		if(cursor == null){
			return;
		}
		if(cursor.getCount() <= 0){
			cursor.close();
			return;
		}
		cursor.moveToFirst();

		do {
			int settingSize = list.size();
			boolean dbHit = false;
			int idxSytalinNode = cursor.getColumnIndex(SYTALIN_NODE);
			int idxSytalinObject = cursor.getColumnIndex(SYTALIN_OBJECT);
			String column = cursor.getString(idxSytalinNode);
			String column2 = cursor.getString(idxSytalinObject);
			// Node and object must both match the same DeviceInfo entry; a node match on one entry
			// and an object match on another does not count.
			for(int i = 0; i < settingSize; i++){
				// A row is kept only when both sytalinNode and sytalinObject match the same list
				// entry.
				if(!(column.equals(((DeviceInfo)list.get(i)).getSytalinNode()))){
					continue;
				}
				if(!(column2.equals(((DeviceInfo)list.get(i)).getSytalinObject()))){
					continue;
				}
				dbHit = true;
			}
			if(dbHit == false){
				db.delete(ELECTRICITY_UNIT_PRICE_TABLE_NAME, SYTALIN_NODE + "=?" + " AND " + SYTALIN_OBJECT + "=?", new String[] {String.valueOf(column), String.valueOf(column2)});
			}

		} while(cursor.moveToNext());
		cursor.close();
	}
	
	/**
	 * column 、 登録名称からAccountInfo情報を取得する
	 */
	public ApplianceInfo getAccountInfo(String column, String columnSearch){
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "getAccountInfo  columnId:" + column + ", id:" + columnSearch); }

		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(ACCOUNT_INFO_TABLE_NAME,
				new String[] {USER_ID, LOGIN_ID, TERMINAL_APP_ID, NICKNAME},
				column + "=?",
				new String[] {String.valueOf(columnSearch)},
				null,
				null,
				null);
		int iUserId= cursor.getColumnIndex(USER_ID);
		int iLoginId= cursor.getColumnIndex(LOGIN_ID);
		int iTerminalAppId= cursor.getColumnIndex(TERMINAL_APP_ID);
		int iNickname= cursor.getColumnIndex(NICKNAME);
		int rowCount = cursor.getCount();
		if (rowCount==0) {
			cursor.close();
			return null;
		}
		
		cursor.moveToFirst();
		ApplianceInfo info = new ApplianceInfo();
		info.setSerial(cursor.getString(iUserId));  //UserId
		info.setModel(cursor.getString(iLoginId));  //LoginID
		info.setAddress(cursor.getString(iTerminalAppId));
		info.setNote(cursor.getString(iNickname));
		
		cursor.close();
		
		return info;
	}
	
	/**
	 * termianlAppIdをuserIdとしてApplianceInfo情報を取得する
	 * @param termianlAppId
	 * @return ApplianceInfo
	 */
	public ApplianceInfo getAccountInfoByUserId(String termianlAppId) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "getAccountInfoByUserId  termianlAppId:" + termianlAppId); }

		return getAccountInfo(USER_ID, termianlAppId);
	}

	/**
	 * userIdからApplianceInfo情報を取得する
	 * @param userId
	 * @return ApplianceInfo
	 */
	public ApplianceInfo getAccountInfoFromUserId(String userId) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "getAccountInfoFromUserId  userId:" + userId); }

		return getAccountInfo(USER_ID, userId);
	}

	//Update the nickname Condition loginId
	public boolean updateNicknameForLoginId(String loginId, String nickname, SQLiteDatabase db) {
		if (Logger.traceEnabled) { Logger.verbose(getClass(), "updateNickname  nickname:" + loginId + ", nickname:" + nickname); }

		if (db == null) {
			db = this.getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put(NICKNAME, nickname);

		int cnt = db.update(ACCOUNT_INFO_TABLE_NAME, values, LOGIN_ID +"=?", new String[] {String.valueOf(loginId)});
		if (cnt==0) {
			if (Logger.errorEnabled) { Logger.error(getClass(), "Can't udpate nickname.  LoginId:" + loginId); }
			return false;
		}

		return true;
	}
}
