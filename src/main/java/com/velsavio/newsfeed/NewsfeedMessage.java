/*
 * Holds one feed message: its id, button labels with defaults, and an image bitmap and video URL
 * for each of the landscape and portrait orientations. The constructor stores the id and any
 * non-empty labels, then passes each non-empty video URL to validateVideo, which stores it only if
 * java.net.URL can parse it. preloadImage decodes image bytes into the slot for one orientation
 * and then calls the native onPreloadComplete. The query methods only check which slots are
 * non-null, and isValid needs a positive id and at least one image.
 */
package com.velsavio.newsfeed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class NewsfeedMessage
{
    Bitmap messageBitmapLandscape;   //< Landscape version of the image.
    Bitmap messageBitmapPortrait;    //< Portrait version of the image.
    boolean isInfoPopup;
    String videoLandscape;   //< Landscape version of the video.
    String videoPortrait;    //< Portrait version of the video.
    boolean hasUpsellLink;
    /**
     * Default labels; the constructor replaces one only when its argument is non-null and
     * non-empty.
     */
    String getItNowButtonText = "GET IT NOW";
    String moreGamesButtonText = "MORE GAMES";
    String backToGameButtonText = "BACK TO GAME";

    Integer messageID;
    
    public NewsfeedMessage(Integer messageID, boolean hasUpsellLink, String getItButtonText, String moreGamesButtonText, String backToGameButtonText, String videoPortraitURL, String videoLandscapeURL)
    {
        this.messageID = messageID;
        this.hasUpsellLink = hasUpsellLink;
        
        if (getItButtonText!=null && !getItButtonText.isEmpty() ) getItNowButtonText = getItButtonText;
        if (moreGamesButtonText!=null && !moreGamesButtonText.isEmpty() ) this.moreGamesButtonText = moreGamesButtonText;
        if (backToGameButtonText!=null && !backToGameButtonText.isEmpty() ) this.backToGameButtonText = backToGameButtonText;
        
        // An empty URL skips validation, so that orientation's video slot stays null and
        // videoIsValid returns false for it.
        if(!videoPortraitURL.equals(""))
            validateVideo(videoPortraitURL, false);
        if(!videoLandscapeURL.equals(""))
            validateVideo(videoLandscapeURL, true);
    }

    public void preloadImage(byte[] bitmapData, boolean isLandscape)
    {
        Log.i("NewsfeedMessage", "Preloading message "+ messageID +" - " + (isLandscape ? "landscape" : "portrait")+ ".");
        // decodeByteArray returns null for bytes it cannot decode, so a bad image clears the slot
        // and imageIsValid reports false for that orientation.
        Bitmap image = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);

        if(isLandscape)
            messageBitmapLandscape = image;
        else
            messageBitmapPortrait = image;
            
        // Runs after every decode attempt, including one that produced a null bitmap.
        onPreloadComplete();
    }
    public void validateVideo(String url,boolean isLandscape)
    {
        Log.i("Newsfeed", "Preloading video message "+ messageID +" - " + (isLandscape ? "landscape" : "portrait")+ ".");

        try {
            // Only a MalformedURLException from this constructor keeps the URL from being stored.
            new URL(url);
            if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
                // Valid URL
            } else {
                // Invalid URL, only logged; the URL is still stored.
                Log.e("Newsfeed", "Error while preloading video message "+ messageID +" - " + (isLandscape ? "landscape" : "portrait")+ " url: " + url + " - invalid URL");
            }
        } catch (MalformedURLException e) {
            Log.e("Newsfeed", "Error while preloading video message "+ messageID +" - " + (isLandscape ? "landscape" : "portrait")+ " url: " + url + " .");
            return;
        }

        if(isLandscape)
            videoLandscape = url;
        else
            videoPortrait = url;
    }
    
    public boolean imageIsValid(boolean isWideFormat)
    {
        return (isWideFormat ? messageBitmapLandscape!=null : messageBitmapPortrait!=null);
    }
    public boolean videoIsValid(boolean isWideFormat)
    {
        return (isWideFormat ? videoLandscape!=null : videoPortrait!=null);
    }

    public boolean isValid()
    {
        // Videos do not count here: a message with id 3 and only a video URL is invalid, and id 0
        // is invalid even with both images.
        return messageID > 0 && ( imageIsValid(true) || imageIsValid(false));
    }

    public Bitmap getImage(boolean isWideFormat)
    {
        return isWideFormat ? messageBitmapLandscape : messageBitmapPortrait;
    }
    public String getVideoURL(boolean isWideFormat)
    {
        return isWideFormat ? videoLandscape : videoPortrait;
    }

    /**
     * Declared native, so the body comes from a native library loaded at run time.
     */
    public native void onPreloadComplete();

}
