/*
 * Copies layout resource ids from this package's generated R.layout class into public static final
 * int fields, so that classes such as SendLogActivity and SeekBarPreference refer to LayoutIds
 * instead of R.layout. Each field is a plain copy under the same name. Renaming or removing a
 * layout file removes its R.layout entry, and the matching line here then stops compiling.
 */
package com.daldedex.common;

/**
 * Wrapper for some layout resource ids in Android R class.
 */
public final class LayoutIds {

    /**
     * Each value in this block is the integer the resource build assigned to the layout with the
     * same name. Code should pass it to inflation calls or setContentView as it is, and never
     * compare it with hard-coded numbers or store it across builds.
     */
    public static final int abc_action_bar_title_item = R.layout.abc_action_bar_title_item;
    public static final int abc_action_bar_up_container = R.layout.abc_action_bar_up_container;
    public static final int abc_action_bar_view_list_nav_layout = R.layout.abc_action_bar_view_list_nav_layout;
    public static final int abc_action_menu_item_layout = R.layout.abc_action_menu_item_layout;
    public static final int abc_action_menu_layout = R.layout.abc_action_menu_layout;
    public static final int abc_action_mode_bar = R.layout.abc_action_mode_bar;
    public static final int abc_action_mode_close_item_material = R.layout.abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view = R.layout.abc_activity_chooser_view;
    public static final int abc_activity_chooser_view_list_item = R.layout.abc_activity_chooser_view_list_item;
    public static final int abc_alert_dialog_button_bar_material = R.layout.abc_alert_dialog_button_bar_material;
    public static final int abc_alert_dialog_material = R.layout.abc_alert_dialog_material;
    public static final int abc_dialog_title_material = R.layout.abc_dialog_title_material;
    public static final int abc_expanded_menu_layout = R.layout.abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox = R.layout.abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon = R.layout.abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout = R.layout.abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio = R.layout.abc_list_menu_item_radio;
    public static final int abc_popup_menu_item_layout = R.layout.abc_popup_menu_item_layout;
    public static final int abc_screen_content_include = R.layout.abc_screen_content_include;
    public static final int abc_screen_simple = R.layout.abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode = R.layout.abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar = R.layout.abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line = R.layout.abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view = R.layout.abc_search_view;
    public static final int abc_select_dialog_material = R.layout.abc_select_dialog_material;
    /**
     * Every field in this group follows the rule above: it copies one R.layout entry under the
     * layout's own name.
     */
    public static final int list_item_button = R.layout.list_item_button;
    public static final int list_item_compact = R.layout.list_item_compact;
    public static final int list_item_nav = R.layout.list_item_nav;
    /**
     * Each entry in this group mirrors one R.layout field of the same name. Adding a layout here
     * also needs the layout file itself, or the line fails to compile.
     */
    public static final int notification_media_action = R.layout.notification_media_action;
    public static final int notification_media_cancel_action = R.layout.notification_media_cancel_action;
    public static final int notification_template_big_media = R.layout.notification_template_big_media;
    public static final int notification_template_big_media_narrow = R.layout.notification_template_big_media_narrow;
    public static final int notification_template_lines = R.layout.notification_template_lines;
    public static final int notification_template_media = R.layout.notification_template_media;
    public static final int notification_template_part_chronometer = R.layout.notification_template_part_chronometer;
    public static final int notification_template_part_time = R.layout.notification_template_part_time;
    /**
     * These preference layouts are plain copies like the rest. The seekbar preference layout is
     * kept with the custom layouts further down.
     */
    public static final int preference = R.layout.preference;
    public static final int preference_category = R.layout.preference_category;
    public static final int preference_dialog_edittext = R.layout.preference_dialog_edittext;
    public static final int preference_information = R.layout.preference_information;
    public static final int preference_list_fragment = R.layout.preference_list_fragment;
    public static final int preference_recyclerview = R.layout.preference_recyclerview;
    public static final int preference_widget_checkbox = R.layout.preference_widget_checkbox;
    public static final int preference_widget_switch_compat = R.layout.preference_widget_switch_compat;
    public static final int select_dialog_item_material = R.layout.select_dialog_item_material;
    public static final int select_dialog_multichoice_material = R.layout.select_dialog_multichoice_material;
    public static final int select_dialog_singlechoice_material = R.layout.select_dialog_singlechoice_material;
    public static final int support_simple_spinner_dropdown_item = R.layout.support_simple_spinner_dropdown_item;

    // Custom layouts
    public static final int activity_send_log = R.layout.activity_send_log;

    /**
     * Like every field here, this only mirrors the R.layout entry of the same name.
     */
    public static final int list_item_icon = R.layout.list_item_icon;
    public static final int list_view = R.layout.list_view;
    /**
     * Passed to setLayoutResource() in every SeekBarPreference constructor. The layout must contain tvDesc,
     * seekbar and tvF1 to tvF4, because onBindViewHolder uses each lookup result directly.
     */
    public final static int preference_seekbar = R.layout.preference_seekbar;
    public static final int title_view = R.layout.title_view;
}
