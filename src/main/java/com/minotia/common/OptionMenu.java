/*
 * Builds a full-width popup list menu at the bottom of the screen and routes list clicks and
 * hardware keys to call actions. Items live in MenuItemList, where hiding a slot nulls it out and
 * the adapter shows only non-null slots, so list positions are translated back to stored items.
 * Each stored item carries its own index, which the click handler tests and passes to the
 * listener; some negative indexes trigger built-in actions first. addItem, hideItem and showItem
 * refresh the adapter at once.
 */
package com.minotia.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.main.call.CallController2;
import com.minotia.main.account.CallVoiceActivity;
import com.minotia.shortcut.ShortcutActivity;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.system.GotaSystem;

public class OptionMenu {
	
	private PopupWindow popup;
	private MenuAdapter adapter;
	private LayoutInflater inflater;
	private ViewFlipper flipper;
	private ListView listView;
	private MenuItemList items;
	private OnMenuItemClickListener menuListener;
	private Context context;
	private OnPowerKeyListener powerKeyListener;
	
	/**
	 * A null names array gives an empty menu; each name's array position becomes its item index.
	 */
	public OptionMenu(Context context, String[] names, OnMenuItemClickListener listener){
		this.context = context;
		if(names == null){
			names = new String[0];
		}
		menuListener = listener;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new MenuItemList(names);
		initViews();
	}
	
	private void initViews(){
		flipper = new ViewFlipper(context);
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.minotia_menu, null);
		flipper.addView(view);
		flipper.setFlipInterval(1000000);
		listView = (ListView)view.findViewById(R.id.list);
		listView.setHeaderDividersEnabled(true);
		popup = new PopupWindow(flipper, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		// Variant B devices use a different row layout; both layouts must contain
		// R.id.menu_content for getView to find the title.
		if(DeviceInfo.getInstance().isVariantB()) {
			adapter = new MenuAdapter(R.layout.minotia_menu_item_x3, R.id.menu_content);
		}else {
			adapter = new MenuAdapter(R.layout.minotia_menu_item, R.id.menu_content);
		}
	
		listView.setAdapter(adapter);
		
		// On key down, menu and back close the popup and power notifies powerKeyListener; on key
		// up, call tries to accept the call and power ends it. Keys not consumed return false.
		listView.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				Log.d("CallVoiceView", "onKeyCode "+keyCode);
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					switch(keyCode){
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_BACK:
						if(popup != null) {
							popup.dismiss();
						}
						break;
					case KeyEvent.KEYCODE_POWER:
						if(powerKeyListener != null){
							powerKeyListener.onPowerKey();
						}
						break;
					default:
						break;
					}
				}else{
					if(event.getAction() == KeyEvent.ACTION_UP){
						switch(keyCode){
						// The call key is consumed only when acceptCall() reports success.
						// Otherwise false lets the default handling run.
						case KeyEvent.KEYCODE_CALL:
							if (CallController2.getInstance().acceptCall()) {
								return true;
							}
							break;
						case KeyEvent.KEYCODE_POWER:
							CallController2.getInstance().endCall();//结束通话
							return true;
						default:
							break;
						}
					}
				}
				return false;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position counts visible rows only, so getItem maps it to the stored item,
				// and .index is that item's own index.
				Log.d("--menu--", " onItem Click "+items.getItem(position).index);

				// Index -1 hangs up a private call through GotaSystem on low-density and variant A
				// devices, and otherwise opens CallVoiceActivity; the listener is never told about
				// it. Without a GotaSystem the menu just closes.
				if(items.getItem(position).index == -1){

					if (DeviceInfo.getInstance().isLowDensityDevice() || DeviceInfo.getInstance().isVariantA()) {
						GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
						if(gotaSystem == null){
							dismiss();
							return;
						}
						gotaSystem.hangupLTEPrivateCall();
					}else {
						startCallVoiceActivity();
					}
					
				dismiss();
				}else{
					// Index -3 opens CallVoiceActivity and still goes on to notify the listener.
					if(items.getItem(position).index == -3) {
						startCallVoiceActivity();
					}
					// Index -2 needs a GotaSystem; without one the menu closes and the listener is
					// skipped.
					if(items.getItem(position).index == -2){
						GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
						if(gotaSystem == null){
							dismiss();
							return;
						}
					   startShortcutActivity();
					}
					if(menuListener != null){
						menuListener.onMenuItemClick(items.getItem(position).index);
					}
					dismiss();
				}
			}
		});
	}
	
	public void dismiss(){
		if(popup != null && popup.isShowing()){
			popup.dismiss();
		}
	}
	
	/**
	 * hideItem and showItem take a slot position in the stored array, not the item's index value;
	 * for items from the constructor the two match.
	 */
	public void hideItem(int index){
		items.hideItem(index);
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * show toggles: a second call while the menu is showing dismisses it. The menu opens if it has
	 * visible rows or the call voice view is visible, but an empty menu never opens on low-density
	 * devices.
	 */
	public void show(View view){
		if(popup!=null && (adapter.getCount()!=0 || MinotiaApp.mCallVoiceView.getVisibility() == View.VISIBLE)){
			if(adapter.getCount() == 0 && DeviceInfo.getInstance().isLowDensityDevice()){
				return;
			}			
			if(popup.isShowing()){
				popup.dismiss();
			}else{
				popup.getContentView().setEnabled(true);
				popup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
				flipper.startFlipping();
			}
		}else {
			Log.d("OptionMenu","not show menu");
		}
	}
	
	/**
	 * The item goes into a new last slot, so on a menu built from three names addItem(x, -2) lands
	 * in slot 3 and must be hidden with hideItem(3).
	 */
	public void addItem(String name, int index){
		items.addItem(name, index);
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	protected void startCallVoiceActivity(){
		Intent intent = new Intent();
		intent.setClass(context, CallVoiceActivity.class);
		context.startActivity(intent);
	}
	
	public void showItem(int index){
		items.showItem(index);
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	protected void startShortcutActivity(){
		Intent intent = new Intent();
		intent.setClass(context, ShortcutActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Two parallel arrays of equal length: a slot holds its item in items while visible and in
	 * hiddenItems while hidden, never in both.
	 */
	class MenuItemList{
		
		private MenuItem[] items;
		private MenuItem[] hiddenItems;
		
		public MenuItemList(String[] names){
			items = new MenuItem[names.length];
			hiddenItems = new MenuItem[names.length];
			for(int i = 0 ; i < names.length ; i++){
				String name = names[i];
				MenuItem item = new MenuItem(name, i);
				items[i] = item;
				hiddenItems[i] = null;
			}
		}
		
		public int getCount(){
			int num = 0;
			for(int i = 0 ; i < items.length ; i++){
				if(items[i] != null){
					num++;
				}
			}
			return num;
		}
		
		/**
		 * Maps a visible position to a stored item by skipping null slots. For example, with slots
		 * [A, null, C] position 1 returns C; a position past the end returns null.
		 */
		public MenuItem getItem(int arg){
			int p = 0;
			for(int i = 0; i < items.length ; i++){
				if(items[i] != null){
					if(p == arg){
						return items[i];
					}else{
						p++;
					}
				}
			}
			return null;
		}
		
		/**
		 * Grows both arrays by one and copies the old slots in front of the new item, so existing
		 * slot positions stay valid.
		 */
		public void addItem(String name, int index){
			MenuItem item = new MenuItem(name, index);
			
			MenuItem[] items2 = new MenuItem[items.length+1];
			MenuItem[] hiddenItems2 = new MenuItem[hiddenItems.length+1];
			items2[items.length] = item;
			hiddenItems2[hiddenItems.length] = null;
			
			System.arraycopy(items, 0, items2, 0, items.length);
			System.arraycopy(hiddenItems, 0, hiddenItems2, 0, hiddenItems.length);
			
			items = items2;
			hiddenItems = hiddenItems2;
		}
		
		public void hideItem(int index){
			if(items.length > index){
				if(items[index] != null){
					hiddenItems[index] = items[index];
					items[index] = null;
				}
			}
		}
		
		public void showItem(int index){
			if(hiddenItems[index] != null){
				items[index] = hiddenItems[index];
				hiddenItems[index] = null;
			}
		}
		
	}
	
	class MenuItem{
		
		private String name;
		private int index;
		private boolean enabled;
		private int mode;

		public MenuItem(String name, int index){
			this.name = name;
			this.index = index;
			this.enabled = true;
			this.mode = 0;
		}
		public String getName(){
			return name;
		}
		public boolean isEnabled(){
			return enabled;
		}
	}
	
	class MenuAdapter extends BaseAdapter{
		
		private int resId;
		private int titleId;
		
		public MenuAdapter(int resId, int titleId){
			this.resId = resId;
			this.titleId = titleId;
		}

		@Override
		public int getCount() {
			return items.getCount();
		}

		@Override
		public Object getItem(int arg0) {
			return items.getItem(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Recycled rows are reused as given; only the title text and typeface are reset for the
		 * row's item.
		 */
		@Override
		public View getView(int id, View view, ViewGroup arg2) {
			if(view == null){
				view = inflater.inflate(resId, arg2,false);
			}
			TextView textView = (TextView)view.findViewById(titleId);
			textView.setText(items.getItem(id).getName());
			textView.setTypeface(Typeface.DEFAULT);
			return view;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return items.getItem(position) == null ? false : items.getItem(position).isEnabled();
		}
	}
	
	public interface OnPowerKeyListener{
		public void onPowerKey();
	}

	public interface OnMenuItemClickListener{
		public void onMenuItemClick(int index);
	}
	
}
