/*
 * Keeps purchase records in the orderlist table of a local SQLite database. The constructor opens
 * a writable connection through GoogleIapDBHelper, which creates the table on first use. add,
 * delete and queryOrderList all use that one connection until closeDB closes it.
 */
package com.daldavan.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class GoogleIApDBManager {
	 
	 private SQLiteDatabase db;
	 public String DB_NAME = "googleiappayment1.db";
	 public int DB_VERSION = 1;
	 public String DB_TABLE = "num";
	 private GoogleIapDBHelper helper;


	 public GoogleIApDBManager(Context context) {
	  helper = new GoogleIapDBHelper(context, DB_NAME, null, DB_VERSION);
	  db = helper.getWritableDatabase();
	 }
	 
	 /**
	  * REPLACE runs inside a transaction, and because iap_orgin is UNIQUE, a record with an
	  * existing origin replaces the old row.
	  */
	 public void add(googleiapOrderListEntity orderlist){
	  db.beginTransaction(); 
	  try{
		  
		  db.execSQL("REPLACE INTO orderlist('iap_orgin','iap_sign','iap_time','iap_order','iap_type', 'order_id') VALUES(?, ?, ?,?,?,?)",
	    new Object[]{orderlist.getOrigin(),orderlist.getSign(),orderlist.gettime(),orderlist.getorder(),orderlist.getType(),orderlist.getOrderId()});
	   db.setTransactionSuccessful(); 
	  }finally{
	   db.endTransaction(); 
	  }
	 }
	 

	 
	 /**
	  * Removes every row whose order_id matches, and does nothing if none match.
	  */
	 public void delete(String order){
	  db.delete("orderlist", "order_id = ?", new String[]{order});
	 }
	 
	 /**
	  * Returns a cursor over all columns and rows, and the caller must close it.
	  */
	 public Cursor queryOrderList() {
	  return db.rawQuery("SELECT * FROM orderlist", null);
	 }
	 	 
	 public void closeDB(){
	  db.close();
	 }

}
