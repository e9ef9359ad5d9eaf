/*
 * Record for a macro category: id, title, a colour string, image files and a list of raw
 * sub-category objects. It also has lists of categories, offers and dealers that no constructor
 * fills. Two factory overloads match the two package-private constructors.
 */
package it.telsaro.junno.model;

import com.parse.ParseObject;

import java.util.ArrayList;

public class MacroCategory
{
    public String objectId;
    public String title;
    public String color;
    public MacroCategoryFiles macroCategoryFiles;
    public ArrayList<ParseObject> subCategories;
    public ArrayList<Category> categories;
    public ArrayList<Offer> offers;
    public ArrayList<Dealer> dealers;

    public MacroCategory()
    {}

    /**
     * The short form sets only title and files. objectId, color and subCategories stay null.
     */
    MacroCategory(String title, MacroCategoryFiles macroCategoryFiles)
    {
        this.title = title;
        this.macroCategoryFiles = macroCategoryFiles;
    }

    public static MacroCategory newInstance(String title, MacroCategoryFiles macroCategoryFiles)
    {
        return new MacroCategory(title, macroCategoryFiles);
    }

    /**
     * The full form sets id, title, files, raw subCategories and color. categories, offers and
     * dealers remain null until assigned.
     */
    MacroCategory(String objectId, String title, MacroCategoryFiles macroCategoryFiles, ArrayList<ParseObject> subCategories, String color)
    {
        this.objectId = objectId;
        this.title = title;
        this.macroCategoryFiles = macroCategoryFiles;
        this.subCategories = subCategories;
        this.color = color;
    }

    public static MacroCategory newInstance(String objectId, String title, MacroCategoryFiles macroCategoryFiles, ArrayList<ParseObject> subCategories, String color)
    {
        return new MacroCategory(objectId, title, macroCategoryFiles, subCategories, color);
    }
}
