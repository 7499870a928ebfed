/*
 * Adapts a list of AvatarInfo entries into swipeable ListView rows that show a name taken from
 * getPath, a number from getUrl and a letter header from getDescription. getView reuses rows
 * through ContactViewHolder and picks a compact layout on some devices. It also rebinds the click
 * handlers on each call, so they pass the current position to the ContactActionListener.
 * getPositionForSection and getSectionChar let an index bar jump to the first row of a letter, and
 * the same lookup decides which rows draw a header. setContacts and setSelectedIndex call
 * notifyDataSetChanged so that visible rows are rebuilt.
 */
package com.minotia.main.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.common.SwipeMenuLayout;
import com.cyvolio.model.AvatarInfo;
import com.cyvolio.model.DeviceInfo;

import java.util.List;

public class ContactAdapter extends BaseAdapter {

	private Context context;
	private List<AvatarInfo> contacts;
	private String filterKeyword = null; // 当前过滤关键字
	/**
	 * When this is 1, getView hides the section header on every row.
	 */
	private int displayMode = 0;

	private ContactActionListener actionListener;

	/**
	 * Returns the raw first character of the description, without upper-casing it as
	 * getPositionForSection does; an empty description throws StringIndexOutOfBoundsException.
	 */
	public int getSectionChar(int position) {
		String word = contacts.get(position).getDescription();
		return word.charAt(0);
	}

	public void setContacts(List<AvatarInfo> contacts) {
		this.contacts = contacts;
		notifyDataSetChanged();
	}

	/**
	 * Scans the rows in order and returns the first whose upper-cased initial equals section, or
	 * -1 if none does; with descriptions "a", "A", "B", section 'A' gives 0 and 'C' gives -1.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String word = contacts.get(i).getDescription();
			char firstChar = word.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	private int selectedIndex = 0;

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	public ContactAdapter(Context context, List<AvatarInfo> illusions,
			ContactActionListener actionListener) {
		this.context = context;
		this.contacts = illusions;

		this.actionListener = actionListener;

	}

	public AvatarInfo getContact(int position) {
		return (AvatarInfo) contacts.get(position);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int index) {

		return getContact(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ContactViewHolder {
		TextView nameView;
		TextView numView;
		RelativeLayout leftLayout;
		TextView deleteView;
		TextView setGroupView;
		SwipeMenuLayout swipeLayout;
		TextView catalogView;
	}

	public interface ContactActionListener {
		public void onItemClick2(int position);

		public void onDelete(int position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder = null;
		final AvatarInfo da = (AvatarInfo) contacts.get(position);
		// A row is inflated only when there is no recycled view, and its holder is stored in the
		// view tag so later binds skip the findViewById lookups.
		if (convertView == null) {
			View view;

			if (DeviceInfo.getInstance().isVariantA()
					|| DeviceInfo.getInstance().isRestrictedDevice()) {
				view = LayoutInflater.from(context).inflate(
						R.layout.fragment_person_item_x3, parent, false);
			} else {
				view = LayoutInflater.from(context).inflate(
						R.layout.fragment_person_item, parent, false);
			}

			holder = new ContactViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.person_name);
			holder.numView = (TextView) view.findViewById(R.id.person_num);
			holder.catalogView = (TextView) view.findViewById(R.id.catalog);
			holder.leftLayout = (RelativeLayout) view
					.findViewById(R.id.child_left);
			holder.deleteView = (TextView) view
					.findViewById(R.id.child_right_delete);
			holder.setGroupView = (TextView) view
					.findViewById(R.id.child_right_set_group);
			holder.swipeLayout = (SwipeMenuLayout) view
					.findViewById(R.id.content);
			view.setTag(holder);
			convertView = view;
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}

		// Held in a final local so the delete handler can close this row's swipe menu.
		final SwipeMenuLayout swipe = holder.swipeLayout;
		if (displayMode == 1) {
			holder.deleteView.setVisibility(View.GONE);
		}
		holder.setGroupView.setVisibility(View.GONE);

		// Whether the delete action shows depends on these device checks, and it is set on every
		// bind because a recycled row keeps whatever visibility it had before.
		if (!DeviceInfo.getInstance().isSupportedPhone()
				&& !DeviceInfo.getInstance().isVariantA()) {
			holder.deleteView.setVisibility(View.GONE);
		} else {
			holder.deleteView.setVisibility(View.VISIBLE);
		}

		holder.setGroupView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// The handlers are replaced on every bind because a recycled row would otherwise report
		// the position it was first bound to.
		holder.leftLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					actionListener.onItemClick2(position);
				}
			}
		});

		holder.deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					// Closes the open swipe menu before the listener is told to delete the row.
					swipe.closeMenu();
					actionListener.onDelete(position);
				}

			}
		});

		// 获取当前的名称以及号码
		String name = contacts.get(position).getPath();
		String num = contacts.get(position).getUrl();

		if (filterKeyword != null) {

			// 获取当前的索引值
			String strIndex = ContactIndex.getInstance().getIndexKeys(num);

			// 索引值中包含关键字设置可见
			if (strIndex.contains(filterKeyword)) {

				// 设置当前是可见的
				holder.numView.setVisibility(View.VISIBLE);
			}

			// The number view is made visible when its index keys contain the keyword, but it is
			// not hidden here when they don't.
			holder.nameView.setText(CommonUtils.highlightMatch(name,
					filterKeyword));
			holder.numView.setText(CommonUtils.highlightMatch(num,
					filterKeyword));
		} else {

			holder.nameView.setText(name);
			holder.numView.setText(num);
		}

		if (name != null && name.length() == 0) {
		}

		int section = da.getDescription().toUpperCase().charAt(0);

		if (holder.catalogView != null) {
			// Shows the header only on the first row carrying that initial, so descriptions "A",
			// "A", "B" give headers on rows 0 and 2 only; each bind rescans the list through
			// getPositionForSection.
			if (position == getPositionForSection(section)
					&& displayMode != 1) {
				holder.catalogView.setVisibility(View.VISIBLE);
				holder.catalogView.setText(da.getDescription());
			} else {
				holder.catalogView.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

}
