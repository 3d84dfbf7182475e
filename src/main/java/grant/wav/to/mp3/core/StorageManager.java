package grant.wav.to.mp3.core;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageManager {

    public static void saveRequest(Context context, String key, String value){
        //CREATE EDITOR FOR ADDING DATA INTO SHARED PREFERENCES
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        //EDITOR ADDING DATA INTO SHARED PREFERENCES
        editor.putString(key, value);//KEY,VALUE
        //SAVING DATA INTO SHARED PREFERENCES
        editor.apply();
    }
    public static String getRequest(Context context,String key,String def){
        // Returns def when the key has never been saved.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key,def);
    }
}
