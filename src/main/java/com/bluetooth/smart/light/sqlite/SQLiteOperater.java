/*
 * Wraps one SQLite file that ships as the raw resource smarthome and is copied into the app's
 * databases directory on first use. Each write method opens the file read-write; if that fails it
 * calls copyDataBase, opens again, runs one statement and closes the connection in finally. Errors
 * are printed, not thrown, so callers cannot tell a write failed. Query methods open the same way
 * but keep the connection in queryDatabase and return the cursor still open. The caller must close
 * the cursor, then close the connection through getQueryDatabase and clear it with
 * setQueryDatabase(null). One lazily created instance serves all callers.
 */
package com.bluetooth.smart.light.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bluetooth.smart.light.common.SmartLightApplication;
import com.lorrelor.smart.light.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Silences the lint warning for the hard-coded /data/data prefix used in DATABASE_PATH.
 */
@SuppressLint("SdCardPath")
public class SQLiteOperater {
	/**
	 * Created on the first getDbInstance call and reused after that.
	 */
	private static SQLiteOperater dbInstance;
	private static final String TAG = SQLiteOperater.class.getSimpleName();
	/**
	 * The package comes from R's class name, not the running application. For example,
	 * "com.lorrelor.smart.light.R" becomes "/data/data/com.lorrelor.smart.light/databases/".
	 * replace removes every ".R", not only the last one.
	 */
	private static final String DATABASE_PATH ="/data/data/" + getPackagePath() + "/databases/";
	/**
	 * Target file for copyDataBase and the path every open call uses.
	 */
	private static final String DATABASE_FILE_PATH = DATABASE_PATH + "smarthome.db";
	/**
	 * Connection from the latest query or queryBySQL call, left open so the returned cursor stays
	 * readable until the caller closes it.
	 */
	private SQLiteDatabase queryDatabase = null;

	/* 获取包文件路径 */
	private static String getPackagePath() {
		return R.class.getCanonicalName().replace(".R", "");
	}

	/**
	 * Private, so getDbInstance is the only way to get an instance.
	 */
	private SQLiteOperater() {

	}

	public static SQLiteOperater getDbInstance() {
		if (dbInstance == null)
			dbInstance = new SQLiteOperater();
		return dbInstance;
	}

	/**
	 * Inserts one row from ContentValues; the row id that db.insert returns is dropped.
	 */
	public void insert(String tableName, ContentValues value) {
		SQLiteDatabase db = null;
        try {
            // The open throws when the file is absent, and the empty catch leaves db null, which
            // sends the next block to the copy.
            db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
        }
		try {
			if (db == null) {
				// If the copy or this second open throws, the catch prints it and nothing is
				// inserted.
				copyDataBase();
                db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			}
			db.insert(tableName, null, value);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Every write closes its own connection, so no handle outlives the call.
			if (db != null) db.close();
		}
	}

	/**
	 * Runs SQL with no bind arguments, so values must already be in the text.
	 */
	public void insertBySQL(String sql) {
	    SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
        }
        try {
            if (db == null) {
                copyDataBase();
                db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            }
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
	}

	/**
	 * Binds selectionArgs to the ? marks in order; three marks need an array of three strings.
	 */
	public void insertBySQL(String sql, String[] selectionArgs) {
	    SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
        }
        try {
            if (db == null) {
                copyDataBase();
                db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            }
            db.execSQL(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
	}

	/**
	 * The affected-row count from db.update is dropped.
	 */
	public void update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
	    SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
        }
        try {
            if (db == null) {
                copyDataBase();
                db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            }
            db.update(tableName, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
	}

	/**
	 * Same open-copy-retry flow as insertBySQL(String), for update statements.
	 */
	public void updateBySQL(String sql) {
	    SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
        }
        try {
            if (db == null) {
                copyDataBase();
                db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            }
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
	}

	/**
	 * Same as updateBySQL(String) but binds selectionArgs to the ? marks in order.
	 */
	public void updateBySQL(String sql, String[] selectionArgs) {
	    SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
        }
        try {
            if (db == null) {
                copyDataBase();
                db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            }
            db.execSQL(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
	}

	/**
	 * Opens read-only; returns null if the open or the query fails.
	 */
	public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        try {
            queryDatabase = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
        }
        Cursor cursor = null;
        try {
            if (queryDatabase == null) {
                copyDataBase();
                queryDatabase = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READONLY);
            }
            // The cursor reads from queryDatabase as it moves, so that connection must stay open
            // until the cursor is closed.
            cursor = queryDatabase.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (Exception e) {
            e.printStackTrace();
        }

		return cursor;
	}

	public Cursor queryBySQL(String sql, String[] selectionArgs){
        try {
            // NO_LOCALIZED_COLLATORS without OPEN_READONLY opens read-write, skipping the
            // localized collator.
            queryDatabase = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
        }
        Cursor cursor = null;
        try {
            if (queryDatabase == null) {
                copyDataBase();
                queryDatabase = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            cursor = queryDatabase.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

		return cursor;
	}

	/**
	 * Deletes through the helper API; the deleted-row count is dropped.
	 */
	public void delete(String tableName, String where, String[] whereArgs) {
	    SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
        }
        try {
            if (db == null) {
                copyDataBase();
                db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            }
            db.delete(tableName, where, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
	}

	/**
	 * Runs a delete whose values are already in the SQL text.
	 */
	public void deleteBySQL(String sql) {
	    SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
        }
        try {
            if (db == null) {
                copyDataBase();
                db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            }
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
	}

	/**
	 * Binds selectionArgs to the ? marks in order, as in insertBySQL.
	 */
	public void deleteBySQL(String sql, String[] selectionArgs) {
	    SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
        }
        try {
            if (db == null) {
                copyDataBase();
                db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            }
            db.execSQL(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
	}

	/**
	 * 复制数据文件
	 * 
	 * @throws IOException
	 */
	public void copyDataBase() throws IOException {
		// The copy runs when the databases directory or the database file in it is absent.
		File dir = new File(DATABASE_PATH);
		// mkdir creates only the last directory level, and its result is not checked.
		if (!dir.exists() || !new File(DATABASE_FILE_PATH).exists()) {// 判断数据库目录是否存在
			dir.mkdir();// 不存在，就先创建文件夹，
			System.out.println("not exists");
			FileOutputStream os =null;
			try {
				// If the output file cannot be opened, os stays null.
				os = new FileOutputStream(DATABASE_FILE_PATH);// 得到数据库文件的写入流
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			// Reads through the application instance, so SmartLightApplication must be set up
			// before the first database call.
			InputStream is = SmartLightApplication.getInstance().getResources().openRawResource(R.raw.smarthome);
																				// 得到数据库文件的数据流
			byte[] buffer = new byte[8192];
			int count = 0;
			try {

				// Copies in 8192-byte chunks until read returns 0 or -1; a 20000-byte file goes as
				// 8192, 8192 and 3616.
				while ((count = is.read(buffer)) > 0) {
					os.write(buffer, 0, count);
					os.flush();

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				is.close();
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else
			System.out.println("........exists");
	}

	/**
	 * Creates the timer table if absent; repeated calls leave an existing table and its rows as
	 * they are.
	 */
	public void initDatabas_Timer() {
	    SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
        }
		try {
			if (db == null) {
				copyDataBase();
                db = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			}
			// Inserts and updates name their columns, so the order of delayed here does not
			// matter.
			db.execSQL("create table if not exists T_TimerList (id long,time long,state int,isRun int,week varchar,address varchar,delayed int)");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) db.close();
		}
		Log.v(TAG,"initDatabas_Timer");
	}

	/**
	 * Readers call this after closing their cursor to close the shared query connection.
	 */
	public SQLiteDatabase getQueryDatabase() {
		return queryDatabase;
	}

	/**
	 * Readers pass null after closing, so the next query opens a fresh connection.
	 */
	public void setQueryDatabase(SQLiteDatabase queryDatabase) {
		this.queryDatabase = queryDatabase;
	}

}
