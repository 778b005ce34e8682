package com.ralrotia.commonutils;

/**
 * Without an application context, strings fall back to an empty string, colors to 0 and drawables
 * to null.
 */
public class ResourceUtil{
    public static String getString(int resId){
        return AppContext.getContext()!=null?AppContext.getContext().getString(resId):"";
    }
    public static String getString(int resId, Object... formatArgs){
        return AppContext.getContext()!=null?AppContext.getContext().getString(resId,formatArgs):"";
    }
    public static int getColor(int resId){
        return AppContext.getContext()!=null?AppContext.getContext().getResources().getColor(resId):0;
    }
    public static android.graphics.drawable.Drawable getDrawable(int resId){
        return AppContext.getContext()!=null?AppContext.getContext().getDrawable(resId):null;
    }
}
