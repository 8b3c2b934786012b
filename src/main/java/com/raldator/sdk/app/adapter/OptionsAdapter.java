/*
 * Adapter for the saved-account drop-down. It shows each Account's name in a row and passes row
 * taps and delete taps to the Handler given by the owner, which decides what to do with the index.
 * The list is kept by reference, so the owner changes it and then calls notifyDataSetChanged.
 */
package com.raldator.sdk.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;

/**
 * 已保存账号下拉列表：点击一行发送what=1（selIndex），点击删除图标发送what=2（delIndex）。
 */
public class OptionsAdapter extends BaseAdapter {

	private Context mContext;
	private Handler mHandler;
	/**
	 * Held by reference, not copied, so getCount and getView always read its current contents.
	 */
	private ArrayList<Account> mList;

	public OptionsAdapter(Context context, Handler handler, ArrayList<Account> list) {
		mContext = context;
		mHandler = handler;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					Util.getIdByName(mContext, "layout", "raldator_login_po_item"), parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(Util.getIdByName(mContext, "id", "raldator_login_po_item_tv"));
		tv.setText(mList.get(position).getAccount());
		// Listeners are set on every call, not only when a row is inflated. A recycled row would
		// otherwise still report the position it was first bound to.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(1, "selIndex", position);
			}
		});
		convertView.findViewById(Util.getIdByName(mContext, "id", "raldator_login_po_item_del")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						send(2, "delIndex", position);
					}
				});
		return convertView;
	}

	/**
	 * Builds a fresh Message for each tap, with the index carried in the Bundle under the given
	 * key. For example, a delete tap on row 2 sends what=2 with delIndex=2.
	 */
	private void send(int what, String key, int index) {
		Message msg = new Message();
		msg.what = what;
		Bundle data = new Bundle();
		data.putInt(key, index);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
}
