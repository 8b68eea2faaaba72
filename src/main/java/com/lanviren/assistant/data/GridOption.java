/*
 * Holds the display settings of one grid tile: title, subtitle, their font sizes, a flip or button
 * style, a free-form tag, a target class and two flags for showing a trash control and for level
 * selection. The shorter constructors chain into the five-argument one. The three-argument form
 * picks ButtonStyle, while the field's own initial value is FlipStyle. Everything except the
 * constructor arguments starts at its field default and changes only through setters.
 */
package com.lanviren.assistant.data;

/**
 *
 * GridOption main class
 *   This is a properties class storing all information for the GridTile to display
 *
 */

public class GridOption {

    public enum OptionStyleEnum {
        FlipStyle, ButtonStyle
    }

    private String title = "";
    private String subtitle = "";
    /**
     * −1 means no size has been set; the same holds for subtitleSize.
     */
    private int titleSize = -1;
    private int subtitleSize = -1;
    /**
     * Any object a caller wants carried with the tile; null unless given to the full constructor
     * or to setTag.
     */
    private Object tag = null;
    /**
     * Every constructor overwrites this initial value; the shorter ones pass ButtonStyle or their
     * own argument.
     */
    private OptionStyleEnum optionStyle  = OptionStyleEnum.FlipStyle;
    private boolean trashShown = false;
    /**
     * Raw Class, with no type parameter, so any class can be stored.
     */
    private Class targetClass = null;
    private boolean levelSelection = false;

    // Constructors
    public GridOption(Class targetClass, String title, String subtitle, OptionStyleEnum optionStyle, Object tag) {
        this.title = title;
        this.subtitle = subtitle;
        this.optionStyle = optionStyle;
        this.targetClass = targetClass;
        this.tag = tag;
    }

    public GridOption(Class targetClass, String title, String subtitle, OptionStyleEnum optionStyle) {
        this(targetClass, title, subtitle, optionStyle, null);
    }

    public GridOption(Class targetClass, String title, String subtitle) {
        // Without an explicit style, the tile gets ButtonStyle.
        this(targetClass, title, subtitle, OptionStyleEnum.ButtonStyle, null);
    }



    // Getter & Setters
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public OptionStyleEnum getOptionStyle() {
        return optionStyle;
    }

    public void setOptionStyle(OptionStyleEnum optionStyle) {
        this.optionStyle = optionStyle;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getSubtitleSize() {
        return subtitleSize;
    }

    public void setSubtitleSize(int subtitleSize) {
        this.subtitleSize = subtitleSize;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(Class targetClass) {
        this.targetClass = targetClass;
    }

    /**
     * False unless setLevelSelection is called, since no constructor sets it.
     */
    public boolean isLevelSelection() {
        return levelSelection;
    }

    public void setLevelSelection(boolean levelSelection) {
        this.levelSelection = levelSelection;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * False unless setTrashShown is called, since no constructor sets it.
     */
    public boolean isTrashShown() {
        return trashShown;
    }

    public void setTrashShown(boolean trashShown) {
        this.trashShown = trashShown;
    }
}
