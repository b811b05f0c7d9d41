/*
 * Shows the database as an expandable group list and sends user choices to the host as
 * ItemListener events. The adapter is created in onAttach and the list view in onCreateView.
 * updateAdapter runs from both because either can come first, and it skips work while the view is
 * missing. A child click sends a View action. The context menu sends Edit or Delete for a group or
 * child. The adapter asks for New through onNewItemRequested. setData and setSearchQuery replace
 * or filter the adapter content and then resync the list.
 */
package com.daldedex.mobox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.daldedex.mobox.model.Entry;
import com.daldedex.mobox.model.EntryTable;
import com.daldedex.mobox.model.Item;

public class ItemFragment extends Fragment implements GroupActionListener {

    /**
     * scrollPosition and scrollOffset are the first visible row and its pixel offset, kept between
     * a save and a later restore.
     */
    private int scrollPosition;
    private int scrollOffset;

    private ItemListener listener;
    private ExpandableListView listView;

    private GroupedItemAdapter adapter;

    /**
     * The adapter is attached only while it has at least one group, and the child listener is set
     * once on first attach. When the groups drop to zero, the adapter is detached, so the list
     * shows nothing rather than an empty adapter.
     */
    private void updateAdapter() {
        if (listView == null)
            return;

        if (adapter.getGroupCount() > 0) {
            if (listView.getAdapter() == null) {
                listView.setAdapter(adapter);
                listView.setOnChildClickListener((parent, chosenView, groupPosition, childPosition, id) -> {
                    String group = (String) adapter.getGroup(groupPosition);
                    Entry entry = (Entry) adapter.getChild(groupPosition, childPosition);
                    listener.onItemSelected(ItemAction.View, new Item(group, entry));
                    // Returning false leaves the click unconsumed by this handler.
                    return false;
                });
            }
        } else if (listView.getAdapter() != null) {
            listView.setAdapter((GroupedItemAdapter) null);
        }
    }

    //getContextItem
    private Item getContextItem(ContextMenu.ContextMenuInfo menuInfo) {
        // A group row yields an Item whose entry is null; only child rows carry an entry, found
        // from the packed child position.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int itemType = ExpandableListView.getPackedPositionType(info.packedPosition);
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        Entry entry = null;
        String group = (String) adapter.getGroup(groupPos);
        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            entry = (Entry) adapter.getChild(groupPos, childPos);
        }
        return new Item(group, entry);
    }

    public void saveOrRestoreScroll(boolean isSave) {
        if (isSave) {
            //save
            scrollPosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            // The offset is measured from the top padding: a first row at top 20 with padding 8
            // saves 12. An empty list saves 0.
            scrollOffset = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
        } else {
            //restore
            listView.postDelayed(() -> listView.smoothScrollToPositionFromTop(scrollPosition, scrollOffset), 500);
        }
    }

    void setData(EntryTable entryTable) {
        adapter.setData(entryTable);
        updateAdapter();
    }

    /**
     * Filters first and then resyncs, since filtering can empty or refill the groups. Only a
     * non-empty query expands every group so matches are visible.
     */
    void setSearchQuery(String query) {
        adapter.filterItems(query);
        updateAdapter();
        if (query == null || query.isEmpty())
            return;

        for (int i = 0; i < adapter.getGroupCount(); i++)
            listView.expandGroup(i);
    }

    @Override
    public void onNewItemRequested(final String groupName) {
        listener.onItemSelected(ItemAction.New, new Item(groupName, new Entry()));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //注册context menu
        registerForContextMenu(listView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity) context;
                // The host must implement ItemListener and be a MainActivity. Either failed cast
                // is rethrown as a ClassCastException with a message naming the context.
                listener = (ItemListener) activity;

                MainActivity parent = (MainActivity) activity;
                adapter = new GroupedItemAdapter(this, parent.getDatabase());
                updateAdapter();
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
            }
        }
    }

    /**
     * activity接收到事件之后，再根据情况去处理
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Item contextItem = getContextItem(item.getMenuInfo());
        int id = item.getItemId();
        switch (id) {
            case R.id.edit:
                listener.onItemSelected(ItemAction.Edit, contextItem);
                return true;
            case R.id.del:
                listener.onItemSelected(ItemAction.Delete, contextItem);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View chosenView, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, chosenView, menuInfo);
        Item selection = getContextItem(menuInfo);
        // Group rows are titled with the item's label, and child rows with the entry's fileName.
        menu.setHeaderTitle(selection.entry == null ? selection.label : selection.entry.fileName);
        android.view.MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.item_context_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle args) {
        View rootView = inflater.inflate(R.layout.fragment_item, container, false);
        listView = rootView.findViewById(R.id.lvExp);
        updateAdapter();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the old activity after detaching.
        listener = null;
    }
}
