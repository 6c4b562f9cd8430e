/*
 * Creates and serves the orderlist table for in-app purchase records. onCreate runs once, when the
 * database file is first opened, and defines the columns that GoogleIApDBManager and this class's
 * own add, delete and query methods read and write. Those methods work on whatever database handle
 * the caller passes in rather than on a stored one.
 */
package com.daldavan.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GoogleIapDBHelper extends SQLiteOpenHelper{
	
	private static final String DATABASE_NAME = "googleiap_payment.db";
	private static final int DATABASE_VERSION = 1;

	public GoogleIapDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is assigned automatically, iap_orgin must be unique, which lets REPLACE overwrite
		// rows, and iap_sign cannot be null.
		db.execSQL("CREATE TABLE IF NOT EXISTS orderlist("+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				"iap_orgin TEXT UNIQUE,"+
				"iap_sign TEXT NOT NULL,"+
				"iap_time TEXT,"+
				"iap_order TEXT,"+
				"iap_type TEXT, order_id TEXT)");

	}

	/**
	 * Nothing is changed on a version increase, so an existing table keeps its old schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	 /**
	  * Same transactional REPLACE as the manager's add, applied to the handle passed in.
	  */
	 public void add(SQLiteDatabase db,googleiapOrderListEntity orderlist){
		  db.beginTransaction(); 
		  try{
			  db.execSQL("REPLACE INTO orderlist('iap_orgin','iap_sign','iap_time','iap_order','iap_type', 'order_id') VALUES(?, ?, ?,?,?,?)",
		    new Object[]{orderlist.getOrigin(),orderlist.getSign(),orderlist.gettime(),orderlist.getorder(),orderlist.getType(),orderlist.getOrderId()});
		   db.setTransactionSuccessful(); 
		  }finally{
		   db.endTransaction(); 
		  }
	 }
		 
	 public void delete(SQLiteDatabase db, String order){
	  db.delete("orderlist", "order_id = ?", new String[]{order});
	 }
		 
	 public Cursor queryOrderList(SQLiteDatabase db) {
	  return db.rawQuery("SELECT * FROM orderlist", null);
	 }
			 		
	 public void closeDB(SQLiteDatabase db){
	  db.close();
	 }

}
