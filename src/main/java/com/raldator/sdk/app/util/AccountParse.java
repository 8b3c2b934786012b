/*
 * Converts between a list of Account objects and a JSON array string, where each element holds
 * account, token and userid fields.
 */
package com.raldator.sdk.app.util;

import com.raldator.sdk.app.model.Account;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountParse {
	
	/**
	 * A JSONException stops the loop, and the array built so far is still returned; an empty list
	 * gives "[]".
	 */
	public static String listToString(ArrayList<Account> list) {
		JSONArray jsa = new JSONArray();
		try {
			int size = list.size();
			if(size>0){
				for(int i=0;i<size;i++){
					JSONObject jso =new JSONObject();
					jso.put("account", list.get(i).getAccount());
					jso.put("token",  list.get(i).getToken());
					jso.put("userid",  list.get(i).getUserid());
					jsa.put(jso);
					jso=null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsa.toString();
	}
	
	/**
	 * An element missing any of the three keys, or input that is not a JSON array, ends parsing
	 * and returns the accounts read so far; the constructor takes token, account, userid in that
	 * order.
	 */
	public static ArrayList<Account> stringToList(String accountInfo){
		ArrayList<Account> list = new ArrayList<Account>();
		try {
			JSONArray jsa = new JSONArray(accountInfo);
			int size = jsa.length();
			if(size>0){
				for(int i=0;i<size;i++){
					JSONObject jso = jsa.getJSONObject(i);
					Account account = new Account(jso.getString("token"),jso.getString("account"),jso.getString("userid"));
					list.add(account);
					account=null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
