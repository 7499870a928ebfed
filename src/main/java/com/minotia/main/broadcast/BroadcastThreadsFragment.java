package com.minotia.main.broadcast;

import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.provider.message.MessageProviderHelper;
import com.minotia.provider.message.ThreadItem;

import java.util.ArrayList;

/**
 * The broadcast threads, newest first: the sender, the last broadcast's text, its time and an
 * unread mark. A tap opens the thread in BroadcastMessageActivity.
 */
public class BroadcastThreadsFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final int QUERY_TOKEN = 201;

	private final ArrayList<ThreadItem> threads = new ArrayList<ThreadItem>();
	private final ThreadsAdapter adapter = new ThreadsAdapter();
	private AsyncQueryHandler queryHandler;
	private ContentObserver observer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.broadcast_threads_fragment, container, false);
		ListView list = (ListView) v.findViewById(R.id.broadcast_threads_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		queryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				threads.clear();
				if (cursor != null) {
					while (cursor.moveToNext()) {
						threads.add(new ThreadItem(cursor));
					}
					cursor.close();
				}
				adapter.notifyDataSetChanged();
			}
		};
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				MessageProviderHelper.getInstance().startQueryBroadcastThreads(queryHandler, QUERY_TOKEN);
			}
		};
		getActivity().getContentResolver().registerContentObserver(MessageProviderHelper.THREADS_URI, true, observer);
	}

	@Override
	public void onResume() {
		super.onResume();
		MessageProviderHelper.getInstance().startQueryBroadcastThreads(queryHandler, QUERY_TOKEN);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (observer != null) {
			getActivity().getContentResolver().unregisterContentObserver(observer);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ThreadItem item = threads.get(position);
		Intent intent = new Intent(getActivity(), BroadcastMessageActivity.class);
		intent.putExtra("number", item.getNumber());
		intent.putExtra("_id", item.getRowId());
		intent.putExtra("read", item.read);
		startActivity(intent);
	}

	private class ThreadsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return threads.size();
		}

		@Override
		public Object getItem(int position) {
			return threads.get(position);
		}

		@Override
		public long getItemId(int position) {
			return threads.get(position).getRowId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView
					: LayoutInflater.from(getActivity()).inflate(R.layout.broadcast_threads_item, parent, false);
			ThreadItem item = threads.get(position);
			((TextView) v.findViewById(R.id.broadcast_name)).setText(
					CommonUtils.getContactNameByType(item.getNumber(), 2, 1));
			((TextView) v.findViewById(R.id.broadcast_snippet)).setText(item.getSnippet());
			((TextView) v.findViewById(R.id.broadcast_date)).setText(item.getDisplayTime());
			// read is 1 while the thread has an unread broadcast.
			v.findViewById(R.id.broadcast_unread).setVisibility(item.read == 1 ? View.VISIBLE : View.INVISIBLE);
			return v;
		}
	}
}
