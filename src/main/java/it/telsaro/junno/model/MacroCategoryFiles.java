/*
 * Serializable bundle of three strings for a macro category's icon, map pin icon and default
 * image. It is held by both Category and MacroCategory.
 */
package it.telsaro.junno.model;

import java.io.Serializable;

public class MacroCategoryFiles implements Serializable
{
    public String imageIcon;
    public String mapPinIcon;
    public String defaultImage;

    public MacroCategoryFiles()
    {}

    public MacroCategoryFiles(String imageIcon, String mapPinIcon, String defaultImage)
    {
        this.imageIcon = imageIcon;
        this.mapPinIcon = mapPinIcon;
        this.defaultImage = defaultImage;
    }


    public static MacroCategoryFiles newInstance(String imageIcon, String mapPinIcon, String defaultImage)
    {
        return new MacroCategoryFiles(imageIcon, mapPinIcon, defaultImage);
    }
}
