/*
 * Stores and reads gas and CO readings per device uid in one SQLite table, gasConcentration, where
 * a timeType column separates snapshot, hourly, daily and latest rows. Writes build their columns
 * in getContentValues and reads map rows back in getGasConcentration, so the column names in the
 * two must stay in step. Every database access runs inside synchronized on the string literal
 * "lock". Java interns string literals, so all these blocks share one monitor and run one at a
 * time. The hour and day list methods read the newest rows of one type and pad the gaps with
 * placeholder entries, giving one entry per period, newest first.
 */
package com.zenlavex.lib.kepler.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.lib.kepler.bo.GasConcentration;
import com.zenlavex.lib.kepler.constant.Conf;
import com.zenlavex.lib.kepler.constant.Constant;
import com.zenlavex.lib.kepler.constant.KLevel;
import com.zenlavex.lib.kepler.constant.TimeType;
import com.zenlavex.lib.kepler.data.DBHelper;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class GasConcentrationDao {

	private final String TAG = GasConcentrationDao.class.getSimpleName();
	/**
	 * Obtained once in the constructor; each method takes a read or write database from it and
	 * passes it to DBHelper.close in its finally block.
	 */
	private DBHelper helper;

	public GasConcentrationDao(Context context) {
		helper =  DBHelper.getInstance(context);
	}
	
	/**
	 * Insert multiple {@link GasConcentration}
	 * @param gasConcentrations
	 */
	public void insGasConcentrations(List<GasConcentration> gasConcentrations) {
		// A null list is ignored; an empty list still opens and commits a transaction that writes
		// nothing.
		if (gasConcentrations != null) {
			// Because the literal is interned, this monitor is shared by every synchronized block
			// in this class and by any other code that locks on the same literal.
			synchronized ("lock") {
				SQLiteDatabase db = null;
				try {
					db = helper.getWriteDb();
					// The whole batch goes into one transaction that is committed by
					// setTransactionSuccessful, instead of one commit per row.
					db.beginTransaction();
					for (GasConcentration gasConcentration : gasConcentrations) {
						// The stored timeType is whatever each object already carries; nothing
						// here sets it.
						db.insert("gasConcentration", null,
								getContentValues(null, gasConcentration));
					}
					db.setTransactionSuccessful();
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					DBHelper.close(db, null);
				}
			}
		}
	}
	
	/**
	 * Insert a {@link GasConcentration}
	 * @param gasConcentration
	 */
	public void insGasConcentration(GasConcentration gasConcentration) {
		// Null is ignored; a single insert, with no explicit transaction.
		if( gasConcentration !=null){
			synchronized ("lock") {
				SQLiteDatabase db = null;
				try {
					db = helper.getWriteDb();
					db.insert("gasConcentration", null, getContentValues(null, gasConcentration));
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					DBHelper.close(db, null);
				}
			}
		}
	}
	
	/**
	 * Insert a {@link GasConcentration}
	 * @param uid
	 * @param gasValue
	 * @param gasLevel
	 * @param coValue
	 * @param coLevel
	 * @param time
	 */
	public void insGasConcentration(String uid, int gasValue, int gasLevel, int coValue, int coLevel,
			long time) {
		// Only uid is checked; the numeric values are stored as given.
		if (uid != null) {
			synchronized ("lock") {
				SQLiteDatabase db = null;
				try {
					// timeType is not set on this object, so the row keeps the object's default
					// for it.
					GasConcentration gasConcentration  = new GasConcentration();
					gasConcentration.setUid(uid);
					gasConcentration.setGasValue(gasValue);
					gasConcentration.setGasLevel(gasLevel);
					gasConcentration.setCoValue(coValue);
					gasConcentration.setCoLevel(coLevel);
					gasConcentration.setTime(time);
					db = helper.getWriteDb();
					db.insert("gasConcentration", null, getContentValues(null, gasConcentration));
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					DBHelper.close(db, null);
				}
			}
		}
	}

	/**
	 * Get the latest {@link GasConcentration}
	 * @param uid
	 * @return
	 */
	public GasConcentration selLatestGasConcentration(String uid) {
		// Stays null for a null uid, when no row matches, or when the query throws.
		GasConcentration gasConcentration = null;
		if (uid != null) {
			synchronized ("lock") {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					db = helper.getReadDb();
					// Matches the literal timeType 100 and takes the first row returned; the query
					// has no order by, so the order of rows is not defined.
					cursor = db.rawQuery("select * from gasConcentration"
							+ " where uid = ? and timeType = 100", new String[] { uid });
					if (cursor.moveToFirst()) {
						gasConcentration = getGasConcentration(cursor);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					DBHelper.close(db, cursor);
				}
			}
		}
		return gasConcentration;
	}

	/**
	 * Get gas
	 * @param uid
	 * @param time
	 * @return
	 */
	public List<Integer> selDayGas(String uid, long time) {
		// Null only for a null uid. The list is created before the try, so a failed query still
		// returns an empty list.
		List<Integer> gases = null;
		if (uid != null) {
			synchronized ("lock") {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				gases = new ArrayList<Integer>();
				try {
					db = helper.getReadDb();
					// time is an exclusive lower bound, and only NOW rows count. With no order by,
					// the values come back in whatever order SQLite returns them.
					cursor = db.rawQuery("select gasValue from gasConcentration " +
							"where uid = ? and time > ? and timeType = ?", new String[] { uid,time+"", TimeType.NOW + "" });
					while(cursor.moveToNext()){
						int gas = cursor.getInt(cursor.getColumnIndex("gasValue"));
						gases.add(gas);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					DBHelper.close(db, cursor);
				}
			}
		}
		return gases;
	}

	/**
	 * Get co
	 * @param uid
	 * @param time
	 * @return
	 */
	public List<Integer> selDayCo(String uid, long time) {
		// Mirrors selDayGas over coValue: null for a null uid, otherwise a list that stays empty
		// when there are no rows or the query fails.
		List<Integer> cos = null;
		if (uid != null) {
			synchronized ("lock") {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				cos = new ArrayList<Integer>();
				try {
					db = helper.getReadDb();
					cursor = db.rawQuery("select coValue from gasConcentration " +
							"where uid = ? and time > ? and timeType = ?", new String[] { uid,time+"", TimeType.NOW + "" });
					while(cursor.moveToNext()){
						int co = cursor.getInt(cursor.getColumnIndex("coValue"));
						cos.add(co);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					DBHelper.close(db, cursor);
				}
			}
		}
		return cos;
	}
	
	/**
	 * Get gas average of current day 
	 * @param uid
	 * @param time
	 * @return
	 */
	public int selCurrentDayGasAverage(String uid, long time) {
		// Stays 0 when uid is null, when time is not positive, or when nothing is read.
		int average = 0;
		if (uid != null && time>0) {
			synchronized ("lock") {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					db = helper.getReadDb();
					cursor = db.rawQuery("select avg(gasValue) from gasConcentration "
							+ "where uid = ? and time > ? and timeType = ?", new String[] { uid, time + "", TimeType.NOW + "" });
					if (cursor.moveToFirst()) {
						// avg yields a real value and getInt drops the fraction, so readings of 10
						// and 11 average 10.5 and come back as 10.
						average = cursor.getInt(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					DBHelper.close(db, cursor);
				}
			}
		}
		return average;
	}
	
	/**
	 * Get gas average and co average of current day
	 * @param uid
	 * @param time
	 * @return return value[0] is gas,value[1] is co
	 */
	public int[] selCurrentDayAverage(String uid,long time){
		// Null when the input is rejected; otherwise a new int[2] that stays {0, 0} if no row is
		// read or the query fails.
		int[] value  = null;
		if (uid != null && time>0) {
			LibLog.d(TAG,"selCurrentDayAverage()-startTime:"+time);
			synchronized ("lock") {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				value  = new int[2];
				try {
					db = helper.getReadDb();
					// time is an exclusive lower bound in epoch seconds. Both averages come from
					// the same snapshot rows; the hourly, daily and latest rows would skew them.
					cursor = db.rawQuery("select avg(gasValue),avg(coValue) from gasConcentration "
							+ "where uid = ? and time > ? and timeType = ?", new String[] { uid, time + "", TimeType.NOW + "" });
					if (cursor.moveToFirst()) {
						// Indexes follow the order of the select list: 0 is the gas average and 1
						// the CO average, each truncated to int.
						value[0] = cursor.getInt(0);
						value[1] = cursor.getInt(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					DBHelper.close(db, cursor);
				}
			}
		}
		return value;
	}
	
	/**
	 * Get co Average of current day
	 * @param uid
	 * @param time
	 * @return
	 */
	public int selCurrentDayCoAverage(String uid,long time){
		// Stays 0 when uid is null, when time is not positive, or when nothing is read.
		int average = 0;
		if (uid != null && time>0) {
			synchronized ("lock") {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					db = helper.getReadDb();
					cursor = db.rawQuery("select avg(coValue) from gasConcentration " +
							"where uid = ? and time > ? and timeType = ?", new String[] { uid,time+"", TimeType.NOW + "" });
					if(cursor.moveToFirst()){
						// Truncated to int in the same way as the gas average.
						average = cursor.getInt(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					DBHelper.close(db, cursor);
				}
			}
		}
		return average;
	}
	
	/**
	 * Get daily gas concentrations, with empty entries filling the missing days
	 * @param uid
	 * @return
	 */
	public List<GasConcentration> selDayGasConcentration(String  uid) {
		// Rows arrive newest first, at most Constant.GAS_DAY_COUNT of them. Expects a non-null
		// uid, because selGasConcentrations returns null for a null uid.
		List<GasConcentration> gasConcentrations = selGasConcentrations(uid, TimeType.DAY);
		LibLog.d(TAG,"selDayGasConcentration()-gasConcentrations:"+gasConcentrations);
		List<GasConcentration> dayGases = new ArrayList<GasConcentration>();
		int size = gasConcentrations.size();
		GasConcentration gasConcentration;
		int todayNum;
		long gasValueTime;
		for (int i = 0; i < size; i++) {
			gasConcentration = gasConcentrations.get(i);
			gasValueTime = gasConcentration.getTime();
			// Adding 28800 s (8 h) before dividing by 86400 moves day boundaries to 16:00 UTC. For
			// example, time 57600 becomes 86400, which is day 1, while 57599 stays in day 0.
			gasValueTime += 28800;
			int gasValueNum = (int)(gasValueTime/(24*60*60));
			if (i==0) {
				// Today gets the same 8 h shift as the rows.
				todayNum = (int)((System.currentTimeMillis()/1000+28800)/(24*60*60));//当前时间
				// Only the newest row is compared with the current day, to fill the days between
				// it and today. Entries are always appended from newest to oldest, so these run
				// from the day before today down to the day after the newest row. They are dated
				// from the row's own time, without the shift.
				int emptyNum =  todayNum- gasValueNum - 1;
				// For example, if the newest row falls on day 100 and today is day 103, emptyNum
				// is 2. Placeholders are added at the row's time plus 2 days, then plus 1 day,
				// before the row itself.
				if(emptyNum>0){
					for (int j = 0; j < emptyNum; j++) {
						dayGases.add(getEmptyGasConcentration(uid, TimeType.DAY, gasConcentration.getTime()+(24*60*60)*(emptyNum-j)));
					}
				}
			}
			// The real row follows its leading placeholders, which keeps the list newest first.
			dayGases.add(gasConcentration);
			if (i<size-1) {
				long preGasValueTime = gasConcentrations.get(i+1).getTime()+28800;
				int preGasValueNum = (int)(preGasValueTime/(24*60*60));
				// Compares this row with the next older one. Days 100 and 97 give emptyNum 2, so
				// placeholders at this row's time minus 1 day and minus 2 days are appended after
				// it, ahead of the older row added on the next pass.
				int emptyNum =  gasValueNum - preGasValueNum - 1;
				if(emptyNum>0){
					for (int j = 0; j < emptyNum; j++) {
						dayGases.add(getEmptyGasConcentration(uid, TimeType.DAY, gasConcentration.getTime()-(24*60*60)*(j+1)));
					}
				}
			}
		}
		LibLog.i(TAG, "selDayGasConcentration()-dayGases:"+dayGases);
		return dayGases;
	}
	
	/**
	 * Get latest gas concentration
	 * @return
	 */
	public List<GasConcentration> selLatestGasConcentration() {
		// Returns the latest rows of every uid. Unlike the uid overload, this filters by
		// TimeType.LATEST, and the list stays empty when there are no rows or the query fails.
		List<GasConcentration> gasConcentrations;
		synchronized ("lock") {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			gasConcentrations = new ArrayList<GasConcentration>();
			try {
				db = helper.getReadDb();
				cursor = db
						.rawQuery(
								"select * from gasConcentration"
										+ " where timeType = ? ",
								new String[] { TimeType.LATEST + "" });
				while (cursor.moveToNext()) {
					GasConcentration gasConcentration = getGasConcentration(cursor);
					gasConcentrations.add(gasConcentration);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, cursor);
			}
		}
		return gasConcentrations;
	}

	/**
	 * Get hourly gas concentrations, with empty entries filling the missing hours
	 * @param uid
	 * @return
	 */
	public List<GasConcentration> selHourGasConcentration(String  uid) {
		List<GasConcentration> gasConcentrations = selGasConcentrations(uid, TimeType.HOUR);
		LibLog.d(TAG,"selHourGasConcentration()-gasConcentrations:"+gasConcentrations);
		List<GasConcentration> hourGases = new ArrayList<GasConcentration>();
		GasConcentration gasConcentration;
		int todayNum;
		long gasValueTime;
		int size = gasConcentrations.size();
		for (int i = 0; i < size; i++) {
			gasConcentration = gasConcentrations.get(i);
			gasValueTime = gasConcentration.getTime();
			// Truncates to the start of the hour: time 37500 becomes 36000, hour number 10. Hours
			// are counted in UTC, with no shift.
			gasValueTime = gasValueTime/3600*3600;
			int gasValueNum = (int)(gasValueTime/3600);
			if (i==0) {
				// The current hour number, counted the same way as the rows.
				todayNum = (int)(System.currentTimeMillis()/1000/3600);
				// The hours between the newest row and the current hour, newest first.
				int emptyNum =  todayNum- gasValueNum - 1;
				// A non-positive emptyNum skips the loop. For example, a newest row at hour 10
				// with the current hour at 13 adds placeholders at hour 12, then 11, built from
				// the truncated time so they sit on hour starts.
				for (int j = 0; j < emptyNum; j++) {
					hourGases.add(getEmptyGasConcentration(uid, TimeType.HOUR, gasValueTime+(emptyNum-j)*3600));
				}
			}
			hourGases.add(gasConcentration);
			if (i<size-1) {
				// After truncation, hours 10 and 7 give placeholders at hours 9 and 8, appended
				// after this row.
				long preGasValueTime = (gasConcentrations.get(i+1).getTime()/3600)*3600;
				int preGasValueNum = (int)(preGasValueTime/3600);
				int emptyNum =  gasValueNum - preGasValueNum - 1;
				for (int j = 0; j < emptyNum; j++) {
					hourGases.add(getEmptyGasConcentration(uid, TimeType.HOUR, gasValueTime-(j+1)*3600));
				}
			}
		}
		LibLog.i(TAG, "selHourGasConcentration()-hourGases:"+hourGases);
		return hourGases;
	}
	
	/**
	 * Placeholder entry for a period without data, holding {@link Conf#EMPTY_GAS} as values.
	 * @return
	 */
	private GasConcentration getEmptyGasConcentration(String  uid, int timeType, long time){
		// Built only in memory for the padded hour and day lists; nothing in this class writes it
		// to the table.
		GasConcentration gasConcentration = new GasConcentration();
		gasConcentration.setUid(uid);
		gasConcentration.setTimeType(timeType);
		gasConcentration.setTime(time);
		gasConcentration.setCoLevel(KLevel.NORMAL);
		gasConcentration.setCoValue(Conf.EMPTY_GAS);
		gasConcentration.setGasLevel(KLevel.NORMAL);
		gasConcentration.setGasValue(Conf.EMPTY_GAS);
		return gasConcentration;
	}

	/**
	 * Get gas concentrations of current
	 * @param uid
	 * @return
	 */
	public List<GasConcentration> selNowGasConcentration(String  uid) {
		// Raw snapshot rows, newest first, at most Constant.GAS_NOW_COUNT of them, with no gap
		// filling.
		return selGasConcentrations(uid, TimeType.NOW);
	}
	
	/**
	 * Insert or update the latest {@link GasConcentration}, see {@link #selLatestGasConcentration(String)}
	 * @param gasConcentration
	 */
	public void setLatestGasConcentration(GasConcentration gasConcentration){
		if(gasConcentration !=null && !StringUtil.isEmpty(gasConcentration.getUid())){
			String uid = gasConcentration.getUid();
			// Changes the caller's object in place: its timeType becomes LATEST before it is
			// written.
			gasConcentration.setTimeType(TimeType.LATEST);
			synchronized ("lock") {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					db = helper.getWriteDb();
					// The existence check and the write share one transaction under the shared
					// lock. An existing LATEST row for the uid is overwritten in all seven
					// columns, otherwise one is inserted, so repeated calls do not add a row each
					// time.
					db.beginTransaction();
					cursor = db.rawQuery("select * from gasConcentration where uid = ? and timeType = ? ",
							new String[] { uid, TimeType.LATEST + "" });
					if(cursor.moveToFirst()){
						String whereClause = "uid=? and timeType = ? ";
						String[] args = new String[] { uid, TimeType.LATEST + "" };
						db.update("gasConcentration", getContentValues(null, gasConcentration), whereClause, args );
					}else{
						db.insert("gasConcentration", null, getContentValues(null, gasConcentration));
					}
					db.setTransactionSuccessful();
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					DBHelper.close(db, cursor);
				}
			}
		}
	}
	
	/**
	 * Get gas concentration
	 * @param uid
	 * @param timeType : 0:快照表(15条)，1:小时表(24条)，2:天表(30条)
	 * @return
	 */
	private List<GasConcentration> selGasConcentrations(String uid, int timeType) {
		List<GasConcentration> gasConcentrations = null;
		if (uid != null) {
			synchronized ("lock") {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				gasConcentrations = new ArrayList<GasConcentration>();
				try {
					// Any type without a count here, LATEST included, keeps limitNum 0, and "limit
					// 0" returns no rows.
					int limitNum = 0;
					switch (timeType) {
					case TimeType.NOW:
						limitNum = Constant.GAS_NOW_COUNT;
						break;
					case TimeType.HOUR:
						limitNum = Constant.GAS_HOUR_COUNT;
						break;
					case TimeType.DAY:
						limitNum = Constant.GAS_DAY_COUNT;
						break;
					default:
						break;
					}
					db = helper.getReadDb();
					// Ordered by time descending; the gap padding in selHourGasConcentration and
					// selDayGasConcentration relies on this newest-first order.
					cursor = db.rawQuery("select * from gasConcentration"
							+ " where uid = ? and timeType = ? order by time desc limit " + limitNum,
							new String[] { uid, timeType + "" });
					while (cursor.moveToNext()) {
						GasConcentration gasConcentration = getGasConcentration(cursor);
						gasConcentrations.add(gasConcentration);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					DBHelper.close(db, cursor);
				}
			}
		}
		return gasConcentrations;
	}
	
	/**
	 * Delete daily gas concentrations
	 * @param uid
	 */
	public void delDayGasConcentration(String uid) {
		delGasConcentration(uid, TimeType.DAY);
	}
	
	/**
	 * Delete hourly gas concentrations
	 * @param uid
	 */
	public void delHourGasConcentration(String uid) {
		delGasConcentration(uid, TimeType.HOUR);
	}
	
	/**
	 * Delete gas concentrations of the given time type
	 * @param uid
	 * @param timeType
	 */
	private void delGasConcentration(String uid,int timeType){
		// Skipped when StringUtil.isEmpty(uid) holds.
		if(!StringUtil.isEmpty(uid)){
			synchronized ("lock") {
				SQLiteDatabase db = null;
				try {
					db = helper.getWriteDb();
					// Removes every row of the given type for the uid; the two public callers only
					// ever pass DAY or HOUR.
					db.execSQL("delete from gasConcentration" + 
							" where uid = ? and timeType = ?" , new String[]{uid,timeType+""});
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					DBHelper.close(db, null);
				}	
			}
		}
	}
	
	/**
	 * A ContentValues that is passed in is cleared and reused. Every caller here passes null, so a
	 * fresh one is made each time.
	 */
	private ContentValues getContentValues(ContentValues values, GasConcentration gasConcentration) {
		if (values == null) {
			values = new ContentValues();
		} else {
			values.clear();		
		}
		values.put("uid", gasConcentration.getUid());
		values.put("timeType", gasConcentration.getTimeType());
		values.put("gasValue", gasConcentration.getGasValue());
		values.put("gasLevel", gasConcentration.getGasLevel());
		values.put("coValue", gasConcentration.getCoValue());
		values.put("coLevel", gasConcentration.getCoLevel());
		values.put("time", gasConcentration.getTime());
		return values;
	}
	
	/**
	 * Reads the cursor's current row without moving it, by column name, so the query must return
	 * all seven columns, as the select * queries do.
	 */
	private GasConcentration getGasConcentration(Cursor cursor){
		String uid = cursor.getString(cursor.getColumnIndex("uid"));
		int timeType = cursor.getInt(cursor.getColumnIndex("timeType"));
		int gasValue =  cursor.getInt(cursor.getColumnIndex("gasValue"));
		int gasLevel =  cursor.getInt(cursor.getColumnIndex("gasLevel"));
		int coValue = cursor.getInt(cursor.getColumnIndex("coValue"));
		int coLevel = cursor.getInt(cursor.getColumnIndex("coLevel"));
		long time = cursor.getLong(cursor.getColumnIndex("time"));
		GasConcentration gasConcentration = new GasConcentration();
		gasConcentration.setUid(uid);
		gasConcentration.setTimeType(timeType);
		gasConcentration.setGasValue(gasValue);
		gasConcentration.setGasLevel(gasLevel);
		gasConcentration.setCoValue(coValue);
		gasConcentration.setCoLevel(coLevel);
		gasConcentration.setTime(time);
		return gasConcentration;
	}
	
}
