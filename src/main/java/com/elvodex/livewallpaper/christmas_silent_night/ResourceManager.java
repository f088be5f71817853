/*
 * Reads the display metrics into static fields that other classes read, then decodes every
 * wallpaper bitmap into public arrays and fields held by the instance. The constructor fills the
 * screen fields through setDimensions, so loadResources must come after construction and before
 * any sprite reads the bitmaps, and unloadResources recycles them again. Loading resizes each
 * decode by scaleDownTo and recovers from memory exhaustion at two levels. loadBitmaps retries one
 * group after freeing it, shrinking shimmer frames. loadResources retries everything with the
 * reduced background frame list and stores that choice in Prefs.
 */
package com.elvodex.livewallpaper.christmas_silent_night;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

public class ResourceManager {
    /**
     * Width-to-height ratio 300:180, about 1.667, that isLongScreenDevice compares against.
     */
    public static final float BASELINE_ASPECT_RATIO = 300 / 180.0f;
    /**
     * Shortest screen side, in pixels, that trueScale treats as 1.0.
     */
    public static final float MDPI_WIDTH = 320;
    private static final String LOGTAG = "Christmas Silent Night";
    public static final Bitmap.Config BITMAP_CONFIG_LOW = Bitmap.Config.ARGB_4444;
    public static final Bitmap.Config BITMAP_CONFIG_DEFAULT = Bitmap.Config.ARGB_8888;
    public static final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
    /**
     * The static screen fields below are written by setDimensions on any instance and read
     * statically, so the latest call decides what every reader sees.
     */
    public static float trueScale;
    public static float scaleDownTo;
    public static int minDimension;
    public static int maxDimension;
    public static int screenWidth;
    public static int screenHeight;
    public static int densityDpi;
    public static float scale;
    public static int orientation;
    /**
     * Resources decoded without dithering even on tablets; looked up by shouldExcludeDithering.
     */
    public static final int DITHER_EXCLUDE_BITMAP_LIST[] = {
        R.drawable.moon_type1, 
        R.drawable.moon_type2, 
        R.drawable.moon_type3, 
        R.drawable.light_halo, 
        R.drawable.star, 
        R.drawable.snowflake_type1, 
        R.drawable.snowflake_type2, 
        R.drawable.snowflake_type3
    };
    public Bitmap[] backgroundCHBitmaps = new Bitmap[5];
    public Bitmap[] backgroundShimmerBitmaps = new Bitmap[6];
    public Bitmap[] snowBitmaps = new Bitmap[3];
    public Bitmap[] moonBitmaps = new Bitmap [3];
    public Bitmap starBitmap = null;
    public Bitmap fogBitmap = null;
    public Bitmap lightHaloBitmap = null;
    /**
     * Shared options used by the public two-argument loadBitmap, so settings made there persist
     * between its calls.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    Bitmap.Config config = BITMAP_CONFIG_DEFAULT; 
    /**
     * Set true once loadResources returns; cleared by unloadResources.
     */
    public boolean bitmapsLoaded;
    public boolean usingLessFullBgFrames = false;
    /**
     * Set when a shimmer frame was shrunk on the memory retry path; SkyShimmer.resetPosition reads
     * it to move the shimmer's placement.
     */
    public boolean usingShrunkenBgShimmer = false;
    private Context context;
    private Resources resources;
    
    public ResourceManager(Context context) {
        this.context = context;
        this.resources = context.getResources(); 

        bitmapsLoaded = false;
        
        setDimensions();
    }
    
    /**
     * Values reflect the metrics at the time of the call, so width, height and orientation stay
     * stale after a rotation until it runs again. Example: a 1080x1920 display gives minDimension
     * 1080, maxDimension 1920, trueScale 1080 / 320 = 3.375 and scaleDownTo 1920 / 1280 = 1.5.
     */
    public void setDimensions() {
        screenWidth = resources.getDisplayMetrics().widthPixels;
        screenHeight = resources.getDisplayMetrics().heightPixels;
        densityDpi = resources.getDisplayMetrics().densityDpi;
        maxDimension = Math.max(screenWidth, screenHeight);
        minDimension = Math.min(screenWidth, screenHeight);
        scale = resources.getDisplayMetrics().density;
        orientation = resources.getConfiguration().orientation;

        // tablets and large screens use a fixed scale of 1.5
        if (ResourceManager.isTablet()) {
            scale = 1.5f;
        }
        // A display with both sides at least 800 pixels gets scale 1.5 whatever its density.
        if (ResourceManager.isXoom()) {
            scale = 1.5f;
        }
        trueScale = minDimension / MDPI_WIDTH;
        scaleDownTo = maxDimension / 1280f;
    }
    
    /**
     * Undefined orientation counts as portrait, since only landscape and square return false.
     */
    public static boolean isPortrait() {
        return !(orientation == Configuration.ORIENTATION_LANDSCAPE 
            || orientation == Configuration.ORIENTATION_SQUARE);
    }
    
    /**
     * Depends on scale, so it is meaningful only after setDimensions has run.
     */
    public static boolean isTablet() {
        return screenWidth >= 600 && screenHeight >= 600 && scale == 1.5f;
    }
    
    public static boolean isXoom() {
        return screenWidth >= 800 && screenHeight >= 800;
    }
    
    /**
     * Example: 1920x1080 gives 1.778, a long screen; 1280x800 gives 1.6, not long.
     */
    public static boolean isLongScreenDevice() {
        return (float)maxDimension / minDimension > BASELINE_ASPECT_RATIO;
    }
    
    /**
     * Low density gives 2.5, medium 1.75, every other density 1.0.
     */
    public static float getScreenDensityOffsetMultiplier() {
        float multiplier = 1.0f;
        
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                multiplier = 2.5f;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                multiplier = 1.75f;
                break;
        }
        
        return multiplier;
    }
    
    /**
     * A second OutOfMemoryError during the retry is not caught and leaves bitmapsLoaded false. The
     * fallback writes the less-frames choice into Prefs, so later loads start with the reduced
     * list.
     */
    public void loadResources() {
        try {
            usingLessFullBgFrames = Prefs.shouldUseLessBgFrames();
            loadAllBitmaps();
        } catch (OutOfMemoryError oome) {
            Log.i(LOGTAG, "oome: using less frames");
            unloadAllBitmaps();
            
            System.gc();
            
            Prefs.setUseLessBgFrames(true);
            usingLessFullBgFrames = true;
            // Cleared so the shimmer flag reflects only this retry's loads.
            usingShrunkenBgShimmer = false;
            loadAllBitmaps();
        }
            
        bitmapsLoaded = true;
    }
    
    /**
     * Every group is loaded with scaling on. Only the array groups get the per-group retry in
     * loadBitmaps, while fog, star and halo go straight to loadBitmap, so their errors reach
     * loadResources.
     */
    public void loadAllBitmaps() throws OutOfMemoryError {
        if (usingLessFullBgFrames) {
            Log.i(LOGTAG, "using less frames");
            loadBitmaps(backgroundCHBitmaps, R.array.background_ch_less_frames_images, FAST_BITMAP_CONFIG, true);
        } else {
            loadBitmaps(backgroundCHBitmaps, R.array.background_ch_images, FAST_BITMAP_CONFIG, true);
        }
        loadBitmaps(backgroundShimmerBitmaps, R.array.background_shimmer_images, FAST_BITMAP_CONFIG, true);
        fogBitmap = loadBitmap(R.drawable.fog, FAST_BITMAP_CONFIG, true, false);
        loadBitmaps(snowBitmaps, R.array.snow_images, BITMAP_CONFIG_LOW, true);
        loadBitmaps(moonBitmaps, R.array.moon_images, FAST_BITMAP_CONFIG, true);
        starBitmap = loadBitmap(R.drawable.star, BITMAP_CONFIG_LOW, true, false);
        lightHaloBitmap = loadBitmap(R.drawable.light_halo, BITMAP_CONFIG_DEFAULT, true, false);
    }
    
    /**
     * Entries that are not resource references come back as -1; the typed array is recycled before
     * returning.
     */
    public int[] getResourceIds(int typedArrayId) {
        TypedArray arr = resources.obtainTypedArray(typedArrayId);
        int ids[] = new int[arr.length()];
        
        for (int i = 0; i < arr.length(); i++) {
            ids[i] = arr.getResourceId(i, -1);
        }
        arr.recycle();
        
        return ids;
    }
    
    /**
     * The typed array may hold no more entries than bitmapArray has slots. On an OutOfMemoryError
     * the whole group is recycled and decoded again with hitOome set, which only shrinks shimmer
     * frames. An error in that retry reaches the caller, and finally still recycles the typed
     * array.
     */
    private void loadBitmaps(Bitmap[] bitmapArray, int resIdArray, 
        Bitmap.Config bitmapConfig, boolean scale
    ) throws OutOfMemoryError {
        // let the caller catch the error thrown
        TypedArray drawableArray = resources.obtainTypedArray(resIdArray);
        
        try {
            for (int i = 0; i < drawableArray.length(); i++) {
                bitmapArray[i] = loadBitmap(drawableArray.getResourceId(i, -1), bitmapConfig, scale, false);
            }
        } catch (OutOfMemoryError oome) {
            unloadBitmaps(bitmapArray);
            
            System.gc();
            
            for (int i = 0; i < drawableArray.length(); i++) {
                bitmapArray[i] = loadBitmap(drawableArray.getResourceId(i, -1), bitmapConfig, scale, true);
            }
        } finally {
            drawableArray.recycle();
        }
    }
    
    /**
     * Scans the shimmer typed array on each call and recycles it on both exit paths.
     */
    private boolean isBgShimmerId(int resId) {
        TypedArray drawableArray = resources.obtainTypedArray(R.array.background_shimmer_images);
        
        for (int i = 0; i < drawableArray.length(); i++) {
            if (drawableArray.getResourceId(i, -1) == resId) {
                drawableArray.recycle();
                return true;
            }
        }
        drawableArray.recycle();
        
        return false;
    }
    
    private boolean shouldExcludeDithering(int resId) {
        for (int i = 0; i < DITHER_EXCLUDE_BITMAP_LIST.length; i++) {
            if (DITHER_EXCLUDE_BITMAP_LIST[i] == resId) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * With scale false or on an 800+ display, the framework's density scaling sizes the result.
     * Otherwise the raw decode is resized to its pixel size times scaleDownTo. Example: a 640x400
     * resource with scaleDownTo 1.5 becomes 960x600, or 672x420 when the 0.7 shimmer shrink
     * applies.
     */
    private Bitmap loadBitmap(int resId, Bitmap.Config bitmapConfig, boolean scale, boolean hitOome) throws OutOfMemoryError {
        Bitmap bitmap = null;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = bitmapConfig;
        
        // dither on tablets, except for the excluded bitmaps
        if (isTablet() && !shouldExcludeDithering(resId)) {
            options.inDither = true;
        }
        else {
            options.inDither = false;
        }
        
        if (isXoom() || !scale) {
            options.inScaled = true;
            
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
        }
        else {
            options.inScaled = false;
            
            // The full-size decode and its scaled copy both exist until the recycle below. At a
            // scale of 1.0 createScaledBitmap hands back the decode itself, which is then kept.
            Bitmap tmpBitmap = BitmapFactory.decodeResource(resources, resId, options);
            // Measured with inScaled off so it matches the raw decode just made.
            int bitmapSize[] = getBitmapSize(resId);
            int newWidth;
            int newHeight;
            
            // check for if this is a bg shimmer bitmap so we can scale it down further
            if (hitOome && isBgShimmerId(resId)) {
                usingShrunkenBgShimmer = true;
                newWidth = (int)(bitmapSize[0] * scaleDownTo * 0.7f);
                newHeight = (int)(bitmapSize[1] * scaleDownTo * 0.7f);
            }
            else {
                newWidth = (int)(bitmapSize[0] * scaleDownTo);
                newHeight = (int)(bitmapSize[1] * scaleDownTo);
            }
            
            bitmap = Bitmap.createScaledBitmap(tmpBitmap, newWidth, newHeight, true);
            if (bitmap != tmpBitmap) tmpBitmap.recycle();
            
            System.gc();
        }
        
        return bitmap;
    }
    
    /**
     * On an 800+ display this decodes without density scaling, using the shared options. Elsewhere
     * it draws the drawable at its intrinsic size onto a new bitmap of the requested config, so
     * the result has whatever size the drawable reports for the density.
     */
    public Bitmap loadBitmap(int resId, Bitmap.Config bitmapConfig) {
        Bitmap bitmap = null;
        
        if (isXoom()) {
            options.inScaled = false;
            options.inPreferredConfig = bitmapConfig;
            
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
        }
        else {
            Drawable sprite = resources.getDrawable(resId);
            int width = sprite.getIntrinsicWidth();
            int height = sprite.getIntrinsicHeight();
            
            bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
            
            Canvas canvas = new Canvas(bitmap);
            sprite.setBounds(0, 0, width, height);
            sprite.draw(canvas);
        }
        
        return bitmap;
    }
    
    public Bitmap loadBitmap(int resId) {
        return loadBitmap(resId, BITMAP_CONFIG_DEFAULT);
    }
    
    /**
     * inJustDecodeBounds fills outWidth and outHeight without allocating pixels, and inScaled off
     * gives the resource's own pixel size.
     */
    public int[] getBitmapSize(int resId) {
        int size[] = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeResource(resources, resId, options);
        
        size[0] = options.outWidth;
        size[1] = options.outHeight;
        
        return size;
    }
    
    /**
     * Null slots are skipped by unloadBitmap; the array keeps its references to the recycled
     * bitmaps.
     */
    public void unloadBitmaps(Bitmap[] bitmapArray) {
        for (int i = 0; i < bitmapArray.length; i++) {
            unloadBitmap(bitmapArray[i]);
        }
    }
    
    public void unloadBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
    
    private void unloadAllBitmaps() {
        unloadBitmaps(backgroundCHBitmaps);
        unloadBitmaps(backgroundShimmerBitmaps);
        unloadBitmaps(snowBitmaps);
        unloadBitmaps(moonBitmaps);
        unloadBitmap(starBitmap);
        unloadBitmap(fogBitmap);
        unloadBitmap(lightHaloBitmap);
        
        System.gc();
    }
    
    /**
     * Leaves usingLessFullBgFrames as is; loadResources re-reads it from Prefs anyway.
     */
    public void unloadResources() {
        bitmapsLoaded = false;
        usingShrunkenBgShimmer = false;
        
        unloadAllBitmaps();
    }
}
