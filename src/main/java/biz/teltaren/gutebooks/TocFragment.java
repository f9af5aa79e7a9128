/*
 * Shows a book's table of contents as a two-level expandable list in a dialog and reports the
 * chosen entry to the hosting activity through TocItemListener. The caller passes the entries with
 * setItems before the dialog is shown, and the inner adapter reads that list directly. Top-level
 * references become groups and their direct children become child rows. Picking a group with no
 * children, or any child, calls onItemSelected and dismisses the dialog, while a group with
 * children just expands or collapses.
 */
package biz.teltaren.gutebooks;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import nl.siegmann.epublib.domain.TOCReference;

import java.util.List;

/**
 * Dialog fragment for showing the contents of a book.
 */
public class TocFragment extends DialogFragment {

	/**
	 * Top-level references. The adapter reads this without a null check, so it must be set before
	 * the view is created.
	 */
	private List<TOCReference> items;
	
	/**
	 * Interface for the activity that displays the list.
	 *
	 */
	interface TocItemListener {
		/**
		 * Called when the user selects an item in the table of contents.
		 * @param item the item selected by the user.
		 */
		void onItemSelected(TOCReference item);
	}
	
	/**
	 * Returns this so the call can be chained on construction, e.g. new
	 * TocFragment().setItems(list).
	 */
	public TocFragment setItems(List<TOCReference> items) {
		this.items = items;
		return this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
		View dialog = inflater.inflate(R.layout.toc, container, false);

		ExpandableListView tocList = (ExpandableListView) dialog.findViewById(R.id.toc_list);
		TocAdapter adapter = new TocAdapter();
		tocList.setAdapter(adapter);

		// Both listeners receive the adapter so they can map clicked positions back to references.
		tocList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onChildClicked(adapter, parent, v, groupPosition, childPosition, id));
		tocList.setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClicked(adapter, parent, v, groupPosition, id));

	    // getDialog() is non-null only while the fragment is shown as a dialog.
	    getDialog().setTitle(getString(R.string.table_of_contents));
		return dialog;
	}

	private boolean onGroupClicked(TocAdapter adapter, ExpandableListView parent, View v, int groupPosition, long id) {
		TOCReference item = (TOCReference) adapter.getGroup(groupPosition);
		if (item.getChildren().isEmpty()) {  // End point, no children
			// The result of getActivity() must implement TocItemListener, or this cast throws
			// ClassCastException.
			TocItemListener listener = (TocItemListener) getActivity();
			listener.onItemSelected(item);
			dismiss();
			return true;
		}
		// Returning false for a group with children lets the list expand or collapse it as usual.
		return false;
	}

	/**
	 * Every child counts as a selection, even one with children of its own, because deeper levels
	 * aren't listed.
	 */
	private boolean onChildClicked(TocAdapter adapter, ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		TOCReference item = (TOCReference) adapter.getChild(groupPosition, childPosition);
		TocItemListener listener = (TocItemListener) getActivity();
		listener.onItemSelected(item);
		dismiss();
		return true;
	}

	/**
	 * Groups are the top-level references and children their direct children; positions serve as
	 * ids.
	 */
	private class TocAdapter implements ExpandableListAdapter {

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Nothing to do, static list
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Nothing to do, static list
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return items.get(groupPosition).getChildren().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return items.get(groupPosition).getChildren().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Puts the group in the upper 32 bits: group 2, child 5 gives (2 << 32) + 5 =
			// 8589934597.
			return ((long) groupPosition << 32) + childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids come from positions, which stay fixed because the list never changes while
			// shown.
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// A recycled row is reused; a new one uses the platform single-line layout, whose root
			// is a TextView, so the cast below holds.
			if (convertView == null) {
				final LayoutInflater layoutInflater = LayoutInflater.from(getDialog().getContext());
				convertView = layoutInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
			}
			((TextView) convertView).setText(items.get(groupPosition).getTitle());
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				final LayoutInflater layoutInflater = LayoutInflater.from(getDialog().getContext());
				convertView = layoutInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
			}
			((TextView) convertView).setText(items.get(groupPosition).getChildren().get(childPosition).getTitle());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return items.isEmpty();
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			// Nothing to do
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			// Nothing to do
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			// The int cast keeps only the low 32 bits of childId, which is the child position from
			// getChildId. For group 2, child 5 this gives 5, so the result is (2 << 32) + 5 again.
			return (groupId << 32) + (int) childId;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return groupId << 32;
		}
	}

}
