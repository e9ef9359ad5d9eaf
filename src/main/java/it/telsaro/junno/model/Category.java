/*
 * Serializable record for a category. It carries its own id and title, a macro category's id,
 * title and files, and a dealers list that no constructor fills. compareTo sorts instances by
 * title.
 */
package it.telsaro.junno.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Comparable<Category>, Serializable
{

    public String objectId;
    public String title;
    public String macroCategoryTitle;
    public String macroCategoryId;
    public MacroCategoryFiles macroCategoryFiles;
    public ArrayList<Dealer> dealers;

    public Category()
    {}

    /**
     * This constructor is package-private, so code outside the package goes through newInstance.
     * dealers stays null here.
     */
    Category(String objectId, String title, String macroCategoryTitle, String macroCategoryId, MacroCategoryFiles macroCategoryFiles)
    {
        this.objectId = objectId;
        this.title = title;
        this.macroCategoryTitle = macroCategoryTitle;
        this.macroCategoryId = macroCategoryId;
        this.macroCategoryFiles = macroCategoryFiles;
    }

    public static Category newInstance(String objectId, String title, String macroCategoryTitle, String macroCategoryId, MacroCategoryFiles macroCategoryFiles)
    {
        return new Category(objectId, title, macroCategoryTitle, macroCategoryId, macroCategoryFiles);
    }

    /**
     * Orders by title with String.compareTo, which is case-sensitive, so "Zoo" sorts before
     * "apple". A null title on this object throws NullPointerException, and so does a null title
     * on the argument.
     */
    @Override
    public int compareTo(Category category)
    {
        return this.title.compareTo(category.title);
    }
}
