/*
 * Shows sign-in records from the last seven days as a single list. onCreate reads the account
 * number, starts LoadHistoryTask and attaches HistoryAdapter. The task builds one DayRecords for
 * each day that has records, off the main thread, then stores the result in days and notifies the
 * adapter. The adapter flattens days into rows, with each day giving a date header followed by one
 * row per record, and declares two view types so that headers and record rows are recycled
 * separately.
 */
package com.minotia.main.signin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.bluetooth.storage.DateUtils2;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.dataprovider.SignInRecordHelper;
import com.cyvolio.minotia.system.signin.SignInInfo;

import java.util.ArrayList;
import java.util.Date;

public class SignInHistoryRecordActivity extends BaseActivity {
	/**
	 * Null until LoadHistoryTask finishes; until then the adapter reports zero rows.
	 */
	private ArrayList<DayRecords> days;
	private ListView listView;
	private HistoryAdapter adapter;
	private LayoutInflater inflater;
	private static String TAG = "SignInHistoryRecordActivity";
	/**
	 * Set in onCreate before loadHistory, so the background query filters by the current user
	 * number.
	 */
	private String accountId = null;

	private String formatDate(long datetime) {
		return DateUtils2.formatDateMillis(datetime);
	}

	private String formatTime(long datetime) {
		return DateUtils2.formatTime(new Date(datetime));
	}

	@Override
	protected boolean isNeedShowBottomView() {	
		return false;
	}
	
	private class LoadHistoryTask extends
			AsyncTask<Void, Void, ArrayList<DayRecords>> {

		@Override
		protected ArrayList<DayRecords> doInBackground(Void... params) {
			ArrayList<DayRecords> out = queryLastSevenDays();

			Log.d(TAG, "getDate(): result = " + out);
			return out;
		}

		@Override
		protected void onPostExecute(ArrayList<DayRecords> result) {
			Log.d(TAG, "getDate:onPostExecute");
			days = result;
			if (adapter != null) {
				Log.d(TAG, "getDate.notifyDataSetChanged()");
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Flattens each day into a header row followed by its records
	private class HistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int size = 0;
			if (days != null) {
				for (DayRecords one : days) {
					size += one.getRowCount();
				}
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			// Walks the days, subtracting each day's row count. With days of 3 and 4 rows,
			// position 4 passes the first day (offset 3) and returns row 1 of the second day, its
			// first record. A position equal to getCount passes this check and falls through the
			// loop to null.
			if (days == null || position < 0 || position > getCount()) { 			
				return null;
			}
			int offset = 0;
			for (DayRecords one : days) {
				if (position - offset < one.getRowCount()) {
					return one.getRow(position - offset);
				}
				offset += one.getRowCount();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public int getViewTypeCount() {

			return 2;
		}

		// 0 for a day header, 1 for a record row
		@Override
		public int getItemViewType(int position) {
			// A position is a header exactly when it equals the running offset at the start of a
			// day; with days of 3 and 4 rows, positions 0 and 3 give 0 and all others give 1.
			if (days == null || position < 0 || position > getCount()) { 			
				return 1;
			}
			int offset = 0;
			for (DayRecords one : days) {
				int count = one.getRowCount();
				if (position - offset == 0) {
					return 0;
				}
				offset += count;
			}
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is recycled per view type, so a header view is never reused for record
			// data, and the reverse.
			int itemType = getItemViewType(position);
			Log.i(TAG, "getView itemViewType=" + itemType);
			switch (itemType) {
			case 0:
				if (null == convertView) {
					convertView = inflater.inflate(R.layout.signin_history_item_header, null);
				}	
				TextView header = (TextView) convertView
						.findViewById(R.id.tv_history_header);
				// Header rows carry only the day string set in queryLastSevenDays.
				header.setText(((SignRecord) getItem(position)).getDate());
				break;
			case 1:
				// The holder is attached only when a row is inflated; a recycled record view
				// already carries it in its tag.
				if (null == convertView) {
				    ViewHolder holder = new ViewHolder();
			        convertView = inflater.inflate(R.layout.signin_history_item, parent, false);
			        holder.icon = (ImageView)convertView.findViewById(R.id.iv_sign_history);
			        holder.dateText = (TextView)convertView.findViewById(R.id.signed_date);
			        holder.timeText = (TextView)convertView.findViewById(R.id.signed_time);
			        convertView.setTag(holder);
				}
				
				ViewHolder holder = (ViewHolder)convertView.getTag();				
				SignRecord row = (SignRecord) getItem(position);
				if (row.isSigned()) {
			        holder.icon.setImageResource(R.drawable.sign_list_succeed);
				} else {				
					holder.icon.setImageResource(R.drawable.sign_list_fail);
				}
				String date = row.getDate();
				String time = row.getTime();
				holder.dateText.setText(date);
				holder.timeText.setText(time);
				break;
			}
			return convertView;
		}
		
		/**
		 * Caches the record row's child views so that findViewById runs once per inflated row.
		 */
		class ViewHolder {
	        ImageView icon;
	        TextView dateText;
	        TextView timeText;
	    }
	}

	/**
	 * Queries offsets 0 to -6 days from now, in that order. A day with no records is skipped, so
	 * no empty header appears. A null entry inside a day's list is skipped, but that day still
	 * gets its header. Each record is marked signed when its result is 0, and its date and time
	 * strings are both formatted from the same stored millis.
	 */
	private ArrayList<DayRecords> queryLastSevenDays() {		
		ArrayList<DayRecords> dayList = new ArrayList<DayRecords>();
		int i;
		for (i = 0; i < 7; i++) {
			String lastDay = DateUtils2.formatDaysFromNow(-i);
			Log.i(TAG, "getHistoryRecordsFor7Days day" + i + " =" + lastDay);
			ArrayList<SignInInfo> list = SignInRecordHelper.getInstance()
					.queryOneDayRecords(lastDay, accountId);
		    if (list == null || list.size() <= 0) {
		    	continue;
		    }
			SignRecord record = new SignRecord();
			record.setDate(lastDay);
			DayRecords row = new DayRecords(record);
			int k = 0;
			for (; k < list.size(); k++) {
				SignRecord sr = new SignRecord();
				SignInInfo info = list.get(k);
				if (info != null) {
					sr.setSigned(info.getResult() == 0);
					sr.setDate(formatDate(info.getDate()));
					sr.setTime(formatTime(info.getDate()));
				} else {
					continue;
				}
				Log.i(TAG, "getHistoryRecordsFor7Days item" + k + " state="
						+ info.getResult() + " date="
						+ formatDate(info.getDate()) + " time="
						+ formatTime(info.getDate()));
				row.addRow(sr);
			}
			dayList.add(row);
		}
		return dayList;
	}
	
	/**
	 * Same title choice as SignInActivity.initTitle, but with the history title text.
	 */
	private void initTitle() {
		if (DeviceInfo.getInstance().isVariantA()) {
			setTitle(R.layout.title_style_one_x3);
		} else {
			if (DeviceInfo.getInstance().isRestrictedDevice()) {
				setTitle(R.layout.title_style_one_i6);
			} else {
				setTitle(R.layout.title_style_one);
			}		
		}		
		TextView tv = (TextView) findViewById(R.id.title_name);
		if (tv != null){
			tv.setText(R.string.sign_hisotry);
		}
	}
	
	private void loadHistory() {
		new LoadHistoryTask().execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);		
		setContentView(R.layout.signin_history);
		initTitle();
		accountId =  GotaSettings.getInstance().getUserNumber();
		loadHistory();		 
		listView = (ListView) findViewById(R.id.sign_history_list);
		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * This and the remaining lifecycle overrides only call through to the superclass.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
