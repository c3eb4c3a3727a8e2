/*
 * Holds integer identifier constants with consecutive values 2130968576 through 2130968580, one
 * per name, each inlined into callers at compile time.
 */
package app.res.ids;

public final class IntegerResources {
  public static final int abc_action_bar_embed_tabs = 2130968576;
  
  public static final int abc_allow_stacked_button_bar = 2130968577;
  
  public static final int abc_config_actionMenuItemAllCaps = 2130968578;
  
  public static final int isTablet = 2130968579;
  
  public static final int mtrl_btn_textappearance_all_caps = 2130968580;
}
