/*
 * Feeds an expandable list from an EntryTable, with groups as headers and entries as children.
 * filterItems rebuilds groupNames and itemsByGroup together from the table. With no term every
 * group is kept, even an empty one. With a term, only entries whose lower-cased file name contains
 * it are kept, and groups left empty are dropped. Each kept group's entries are sorted by file
 * name ignoring case, then notifyDataSetChanged redraws the list. setData swaps the table and
 * clears the filter. Every position lookup goes through groupNames and then itemsByGroup.
 */
package com.daldedex.mobox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldedex.common.CommonUtil;
import com.daldedex.common.Option;
import com.daldedex.mobox.model.Entry;
import com.daldedex.mobox.model.EntryGroup;
import com.daldedex.mobox.model.EntryTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data adapter to handle groups and items.
 * Support item filtering.
 */
public class GroupedItemAdapter extends BaseExpandableListAdapter {
    private List<String> groupNames;
    private Map<String, List<Entry>> itemsByGroup;
    private GroupActionListener listener;
    private EntryTable data;
    private Option noneOption = Option.NONE;

    public GroupedItemAdapter(GroupActionListener listener, EntryTable data) {
        this.listener = listener;
        this.data = data;
        groupNames = new ArrayList<>();
        itemsByGroup = new HashMap<>();
        // Null means no filter, so the first build shows every group.
        filterItems(null);
    }

    private LayoutInflater inflater() {
        return (LayoutInflater) listener.getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void filterItems(String term) {
        groupNames.clear();
        itemsByGroup.clear();
        // Fill the items
        boolean includeAllItems = term == null || term.isEmpty();
        Collection<EntryGroup> groups = data.getGroups();
        for (EntryGroup group : groups) {
            String groupName = group.name;
            // Create items for the group
            List<Entry> itemList = new ArrayList<>();
            List<Entry> items = group.entries;
            for (Entry item : items) {
                // The name is lower-cased before matching, e.g. term "rec" passes an entry named
                // "Recipe.txt".
                boolean passed = includeAllItems || item.fileName.toLowerCase().contains(term);
                if (passed) {
                    itemList.add(item);
                }
            }
            // An empty group is kept only when there is no filter, so its header and new-item
            // button still appear.
            if (includeAllItems || !itemList.isEmpty()) {
                // Putting group to list
                groupNames.add(groupName);
                // Sorting runs per group after filtering, and childPosition indexes into this
                // sorted order.
                Collections.sort(itemList, (x, y) -> x.fileName.compareToIgnoreCase(y.fileName));
                itemsByGroup.put(groupName, itemList);
            }
        }
        notifyDataSetChanged();
    }

    void setData(EntryTable data) {
        this.data = data;
        filterItems(null);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A position maps to a group name, and the name maps to its list; a position beyond the
        // current filtered lists throws IndexOutOfBoundsException.
        List<Entry> items = itemsByGroup.get(groupNames.get(groupPosition));
        return items.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within the group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final Entry item = (Entry) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = inflater().inflate(R.layout.list_item, null);
        }
        // Set text
        TextView textView = convertView.findViewById(R.id.tvItem);
        String itemName = item.fileName;
        String itemInfo = item.getSizeText();
        Spannable spannableText;
        // With size text the label is two lines: the name in dark gray, then the size in gray at
        // 75% size, starting after the newline. For example, "a.jpg\n2 KB" colors 0–5 dark gray
        // and 6–10 gray.
        if (itemInfo.length() > 0) {
            spannableText = new SpannableString(itemName + "\n" + itemInfo);
            spannableText.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, itemName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new ForegroundColorSpan(Color.GRAY), itemName.length() + 1, spannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new RelativeSizeSpan(.75f), itemName.length() + 1, spannableText.length(),
                    0);
        } else {
            spannableText = new SpannableString(itemName);
            // Without size text, a name that fits on one line gets extra room. The check start ==
            // 0 and end == length holds only then, and top and bottom each grow by 40% of the font
            // height. For example, a 50 px line gains 20 px above and 20 px below.
            spannableText.setSpan(new LineHeightSpan() {
                @Override
                public void chooseHeight(CharSequence charSequence, int start, int end, int spanStartV, int lineHeight, Paint.FontMetricsInt fontMetricsInt) {
                    int originHeight = fontMetricsInt.bottom - fontMetricsInt.top;
                    int newHeight = (int) (originHeight * .4);
                    if (start == 0 && end == charSequence.length()) {
                        fontMetricsInt.top -= newHeight;
                        fontMetricsInt.bottom += newHeight;
                    }
                }
            }, 0, itemName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableText);
        //Set icon
        ImageView iconView = convertView.findViewById(R.id.ivIcon);
        Object iconContent = null;
        try {
            // Any throwable from loadContent leaves iconContent null, and setPreview is then
            // called with that null.
            iconContent = item.loadContent();
        } catch (Throwable t) {
        }
        CommonUtil.setPreview(iconView, iconContent);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Entry> items = itemsByGroup.get(groupNames.get(groupPosition));
        return items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are the names' hash codes, so a group keeps its id across filtering as long as
        // its name is unchanged.
        return groupNames.get(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String groupName = (String) getGroup(groupPosition);
        if (convertView == null) {
            convertView = inflater().inflate(R.layout.list_group, null);
        }
        TextView textView = convertView.findViewById(R.id.tvGroup);
        textView.setTypeface(null, Typeface.BOLD);
        // The count is for the filtered list, e.g. "Photos (2)" when two of its entries match the
        // term.
        String text = groupName + " (" + getChildrenCount(groupPosition) + ")";
        textView.setText(text);

        // New item button click
        ImageView newItemImgView = convertView.findViewById(R.id.btnNew);
        // The listener is set again on each bind, so a recycled header reports the group it now
        // shows.
        newItemImgView.setOnClickListener((x) -> listener.onNewItemRequested(groupName));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
