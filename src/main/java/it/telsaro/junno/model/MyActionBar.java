package it.telsaro.junno.model;

import java.io.Serializable;

/**
 * Info actionbar
 */
public class MyActionBar implements Serializable
{
    /**
     * Fixed serialVersionUID; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 4009837170744298719L;
    /**
     * Title and share text default to the empty string rather than null, so callers can use them
     * without a null check.
     */
    private String title = ""; // title for fragment
    private boolean secondLevel = false; // if pass another view and you can go back
    /**
     * -1 means no menu type has been chosen yet.
     */
    private int menuType = -1; // MenuType.java for differents menu type to show.
    private String shareText = ""; // text when user share fragment.
    private boolean arActionbar = false; // if this is the ar actionbar ? Usually use for have differents menu_id

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public boolean isSecondLevel()
    {
        return secondLevel;
    }

    public void setSecondLevel(boolean secondLevel)
    {
        this.secondLevel = secondLevel;
    }

    public int getMenuType()
    {
        return menuType;
    }

    public void setMenuType(int menuType)
    {
        this.menuType = menuType;
    }

    public String getShareText()
    {
        return shareText;
    }

    public void setShareText(String shareText)
    {
        this.shareText = shareText;
    }

    public boolean isArActionbar()
    {
        return arActionbar;
    }

    public void setArActionbar(boolean arActionbar)
    {
        this.arActionbar = arActionbar;
    }

}
