/*
 * Sections of the navigation drawer. Only constants whose label resource is above zero are
 * visible, so visibleSections returns List, Tool, Setting and About in declaration order. The
 * other constants are declared with label 0 and get icon 0.
 */
package com.daldedex.mobox;

import java.util.ArrayList;
import java.util.List;

enum NavSection {
    List(R.string.app_name, R.drawable.ic_box),
    Tool(R.string.title_tools, R.drawable.ic_swap_horiz_orange_600_36dp),
    Setting(R.string.title_settings, R.drawable.ic_settings_green_600_36dp),
    About(R.string.title_about, R.drawable.ic_info_grey_600_36dp),
    View(0), Edit(0), Zoom(0), Export(0), Import(0);

    private int labelRes;
    private int iconRes;
    /**
     * Label text set at runtime, which is null until setLabel is called. Enum constants are
     * shared, so a label set here is seen everywhere the constant is used.
     */
    private String label;

    NavSection(int labelRes) {
        this(labelRes, 0);
    }

    NavSection(int labelRes, int iconRes) {
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }

    public static List<NavSection> visibleSections() {
        List<NavSection> list = new ArrayList<>();
        for (NavSection item : values()) {
            if (item.getLabelRes() > 0) {
                list.add(item);
            }
        }
        return list;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
