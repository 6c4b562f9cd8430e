/*
 * Mutable holder for one orderlist row, read by the add methods to bind each column. The String
 * fields start as "" rather than null. Setter names do not always match getters: setiaptime fills
 * what gettime returns and setorder fills getorder. The _id value is not written by add, since the
 * database assigns it.
 */
package com.daldavan.util;

public class googleiapOrderListEntity {
	
	private static final String TAG = "com.daldavan.googleiapOrderListEntity";
	
	private int _id;
	private String iap_orgin="";
	private String iap_sign="";
	private String iap_time="";
	private String iap_order="";
	private String order_id="";
	/**
	 * Stored in the iap_type column.
	 */
	private String type = "";

	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public int getId() {
	 return _id;
	}
	
	public String getorder() {
	 return iap_order;
	}
	
	public String getSign() {
	 return iap_sign;
	}
	
	public String getOrigin() {
		return iap_orgin;
	}
	
	public String gettime() {
		return iap_time;
	}
	
	public void setId(int _id) {
	 this._id = _id;
	}
	
	/**
	 * Stored in order_id, the column that delete matches against.
	 */
	public void setOrderId(String orderid){
		this.order_id = orderid;
	}
	
	public String getOrderId(){
		return this.order_id;
	}
	
	public void setorder(String order) {
	 this.iap_order = order;
	}
	
	public void setSign(String sign){
		this.iap_sign = sign;
	}
	
	public void setOrigin(String origin){
		this.iap_orgin = origin;
	}
	
	public void setiaptime(String time){
		this.iap_time = time;
	}
	
   
}
