/*
 * Guided tour of the item list. onCreateView fills a demo ExpandableListView from buildHelpTree
 * and expands the first group. setupShowcase builds the step list and a ShowcaseView that starts
 * on the toolbar's nav button. Clicking the showcase calls finishHelp. Its events go to a
 * TouchUpListener holding this fragment. showNextStep moves the highlight through helpSteps using
 * listIndex, locating either a toolbar view or a view in the first group's row or first child row.
 * setupShowcase must run after onCreateView, because it reads toolbar.
 */
package com.daldedex.mobox;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.daldedex.mobox.model.Entry;
import com.daldedex.mobox.model.EntryTable;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.galratix.ViewPointLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页面，逐步演示界面的用法
 */
public class HelpFragment extends Fragment implements GroupActionListener {

    private ExpandableListView listView;
    private ShowcaseView showcaseView;
    private Toolbar toolbar;
    private List<HelpStep> helpSteps;

    /**
     * Index of the next step to show; it only grows, so each step is shown once.
     */
    private int listIndex;

    /**
     * Hides the overlay, then asks the host MoboxIntro activity to advance or finish; the host
     * must be a MoboxIntro.
     */
    private void finishHelp() {
        showcaseView.hide();
        MoboxIntro act = (MoboxIntro) getActivity();
        act.advanceOrFinish();
    }

    @Override
    public void onNewItemRequested(final String groupName) {
    }

    /**
     * Two groups: the first has two labelled entries with data of the given lengths, and the
     * second has four entries "I0" to "I3" with no data. This fills the list so group and child
     * rows exist for the steps to point at.
     */
    private EntryTable buildHelpTree() {
        EntryTable grouppedTable = new EntryTable();
        String groupName = getString(R.string.help_group1);
        grouppedTable.getOrCreateGroup(groupName);

        grouppedTable.addEntry(groupName, createItem(grouppedTable, getString(R.string.help_item1_1), 3880));
        grouppedTable.addEntry(groupName, createItem(grouppedTable, getString(R.string.help_item1_2), 98838));

        groupName = getString(R.string.help_group2);
        grouppedTable.getOrCreateGroup(groupName);
        for (int i = 0; i < 4; i++) {
            grouppedTable.addEntry(groupName, createItem(grouppedTable, "I" + i, 0));
        }

        return grouppedTable;
    }

    //创建step
    private HelpStep createStep(StepType type, @IdRes int viewId, @StringRes int textRes) {
        return createStepWithOffset(type, viewId, textRes, 0);
    }

    private HelpStep createStepWithOffset(StepType type, int viewId, int textRes, int offset) {
        //text
        String text = getString(textRes);
        return new HelpStep(type, viewId, text, offset);
    }

    /**
     * The steps run in order: three toolbar targets, three on the first group row, then two on its
     * first child row. No Action step is created here. With a 1080-pixel screen, offset is 648 and
     * the first item step uses 162.
     */
    private List<HelpStep> buildSteps() {
        List<HelpStep> steps = new ArrayList<>();
        steps.add(createStep(StepType.Toolbar, R.id.tvSize, R.string.help_size));
        //搜索btn
        steps.add(createStep(StepType.Toolbar, R.id.action_search, R.string.help_search));
        //+号btn
        steps.add(createStep(StepType.Toolbar, R.id.action_new, R.string.help_group_new));
        int screenWidth = getScreenWidth();
        int offset = (int) (screenWidth * 0.6);

        //group
        steps.add(createStep(StepType.Group, R.id.tvGroup, R.string.help_group_name));
        steps.add(createStepWithOffset(StepType.Group, R.id.tvGroup, R.string.help_group_edit, offset));
        steps.add(createStep(StepType.Group, R.id.btnNew, R.string.help_item_new));

        //item
        steps.add(createStepWithOffset(StepType.Item, R.id.tvItem, R.string.help_item_name, (int) (screenWidth * 0.15)));
        steps.add(createStepWithOffset(StepType.Item, R.id.tvItem, R.string.help_item_edit, offset));

        return steps;
    }

    /**
     * depth comes from the table's countLevels at the time of creation. When size is above zero,
     * data becomes a string of that many zero-valued chars; size 0 leaves data unset.
     */
    private static Entry createItem(EntryTable table, String label, int size) {
        Entry entry = new Entry();
        entry.depth = table.countLevels();
        entry.fileName = label;
        if (size > 0)
            entry.data = new String(new char[size]);

        return entry;
    }

    //根据flat position换算成当前可见的child view
    private View findChildView(int groupPos, int childPos) {
        int position = listView.getFlatListPosition(groupPos);
        int first = listView.getFirstVisiblePosition();
        return listView.getChildAt(position - first + (1 + childPos));
    }

    /**
     * Same conversion without the +1, giving the group's own row; it must be on screen.
     */
    private View findGroupView(int groupPos) {
        int position = listView.getFlatListPosition(groupPos);
        int first = listView.getFirstVisiblePosition();
        return listView.getChildAt(position - first);
    }

    private int getScreenWidth() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x;
    }

    public HelpFragment() {
    }

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    /**
     * Once every step has been shown, further calls do nothing. helpSteps must already be built by
     * setupShowcase.
     */
    final void showNextStep() {
        if (listIndex < helpSteps.size()) {
            HelpStep step = helpSteps.get(listIndex++);

            // Toolbar steps look up the view now; Action steps use ToolbarTarget, which looks it
            // up again each time the position is read.
            if (step.type == StepType.Toolbar) {
                showcaseView.setShowcase(new ViewPointLocator(toolbar.findViewById(step.viewId)), false);
            } else if (step.type == StepType.Action) {
                showcaseView.setShowcase(new ToolbarTarget(toolbar, step.viewId), false);
            } else {

                View showcaseViewContent;
                if (step.type == StepType.Group) {
                    // Group steps always use group 0 and item steps its first child, the rows that
                    // onCreateView's expandGroup(0) keeps visible.
                    showcaseViewContent = findGroupView(0).findViewById(step.viewId);
                } else {
                    showcaseViewContent = findChildView(0, 0).findViewById(step.viewId);
                }
                // A zero offset marks the view's own point. Otherwise OffsetTarget keeps the
                // view's y but sets x to the offset value.
                ViewPointLocator point = step.offsetX == 0 ? new ViewPointLocator(showcaseViewContent) : new OffsetTarget(showcaseViewContent, step.offsetX);
                showcaseView.setShowcase(point, false);
            }
            showcaseView.setContentText(step.text);
        }
    }

    public void setupShowcase() {
        helpSteps = buildSteps();
        ViewPointLocator point = new ViewPointLocator(toolbar.findViewById(R.id.mNavButtonView));
        showcaseView = new ShowcaseView.Builder(getActivity())
                .withMaterialShowcase()
                .setStyle(R.style.BoxShowcaseTheme)
                .setTarget(point)
                .setContentText(R.string.help_home)
                .setOnClickListener(view -> finishHelp())
                .setShowcaseEventListener(new TouchUpListener(this))
                .build();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_demo, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        listView = rootView.findViewById(R.id.lvExp);
        GroupedItemAdapter adapter = new GroupedItemAdapter(this, buildHelpTree());
        listView.setAdapter(adapter);
        // Expanding group 0 at creation makes the child row exist for the item steps.
        listView.expandGroup(0);

        return rootView;
    }
}
