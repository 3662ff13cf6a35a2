package com.velsavio.newsfeed;

/**
 * Colours of the newsfeed controls as the game sets them, in the forms that Color.parseColor takes
 * (e.g. "#FF336699"). An empty button background or arrow colour leaves the arrow in its default
 * colour.
 */
public class NewsfeedStyleAndroid
{
    public String buttonBackgroundHexColor = "";
    public String arrowHexColor = "";
}
