/*
 * Holds int identifiers for Leanback color resources as compile-time constants; the class is
 * abstract and has no other members, so it is only used through its static fields. The values rise
 * by one per name, in the alphabetical order of the names, from lb_action_text_color to
 * lb_view_dim_mask_color.
 */
package unnamed;

public abstract class LeanbackColor {
    public final static int lb_action_text_color = 2131099775;
    public final static int lb_background_protection = 2131099776;
    /**
     * lb_basic_card_bg_color is lb_action_text_color plus two, because lb_background_protection
     * sorts between them.
     */
    public final static int lb_basic_card_bg_color = 2131099777;
    public final static int lb_basic_card_content_text_color = 2131099778;
    public final static int lb_basic_card_info_bg_color = 2131099779;
    public final static int lb_basic_card_title_text_color = 2131099780;
    /**
     * Browse colors take three consecutive values: header, then header description, then title.
     */
    public final static int lb_browse_header_color = 2131099781;
    public final static int lb_browse_header_description_color = 2131099782;
    public final static int lb_browse_title_color = 2131099783;
    public final static int lb_control_button_color = 2131099784;
    public final static int lb_control_button_text = 2131099785;
    /**
     * The brand pair and both search colors share the lb_default_ prefix, so they sit together at
     * 2131099786 through 2131099789.
     */
    public final static int lb_default_brand_color = 2131099786;
    public final static int lb_default_brand_color_dark = 2131099787;
    public final static int lb_default_search_color = 2131099788;
    public final static int lb_default_search_icon_color = 2131099789;
    public final static int lb_details_description_body_color = 2131099790;
    public final static int lb_details_description_color = 2131099791;
    public final static int lb_details_overview_bg_color = 2131099792;
    /**
     * Opaque sorts before translucent, so the error background pair differs by one and
     * lb_error_message follows at 2131099795.
     */
    public final static int lb_error_background_color_opaque = 2131099793;
    public final static int lb_error_background_color_translucent = 2131099794;
    public final static int lb_error_message = 2131099795;
    public final static int lb_grey = 2131099796;
    public final static int lb_guidedactions_background = 2131099797;
    /**
     * The _dark variant extends the same name, so it sits one above the plain guided-actions
     * background.
     */
    public final static int lb_guidedactions_background_dark = 2131099798;
    public final static int lb_guidedactions_item_unselected_text_color = 2131099799;
    public final static int lb_list_item_unselected_text_color = 2131099800;
    public final static int lb_media_background_color = 2131099801;
    public final static int lb_page_indicator_arrow_background = 2131099802;
    public final static int lb_page_indicator_arrow_shadow = 2131099803;
    public final static int lb_page_indicator_dot = 2131099804;
    /**
     * Playback colors form the longest run, eleven values from 2131099805 to 2131099815, with the
     * _no_theme entries placed by name rather than grouped.
     */
    public final static int lb_playback_background_progress_color = 2131099805;
    public final static int lb_playback_controls_background_dark = 2131099806;
    public final static int lb_playback_controls_background_light = 2131099807;
    public final static int lb_playback_controls_time_text_color = 2131099808;
    public final static int lb_playback_icon_highlight_no_theme = 2131099809;
    public final static int lb_playback_media_row_highlight_color = 2131099810;
    public final static int lb_playback_media_row_separator_highlight_color = 2131099811;
    public final static int lb_playback_now_playing_bar_color = 2131099812;
    public final static int lb_playback_progress_color_no_theme = 2131099813;
    public final static int lb_playback_progress_secondary_color_no_theme = 2131099814;
    public final static int lb_playback_secondary_progress_color = 2131099815;
    public final static int lb_search_bar_hint = 2131099816;
    /**
     * Each speech-mode variant of the search bar hint and text sits one above its plain
     * counterpart.
     */
    public final static int lb_search_bar_hint_speech_mode = 2131099817;
    public final static int lb_search_bar_text = 2131099818;
    public final static int lb_search_bar_text_speech_mode = 2131099819;
    public final static int lb_search_plate_hint_text_color = 2131099820;
    /**
     * Speech orb states take four consecutive values, the not_recording ones before recording.
     */
    public final static int lb_speech_orb_not_recording = 2131099821;
    public final static int lb_speech_orb_not_recording_icon = 2131099822;
    public final static int lb_speech_orb_not_recording_pulsed = 2131099823;
    public final static int lb_speech_orb_recording = 2131099824;
    public final static int lb_tv_white = 2131099825;
    /**
     * The last value, 2131099826, is lb_action_text_color plus 51, one less than the count of
     * constants.
     */
    public final static int lb_view_dim_mask_color = 2131099826;
}
