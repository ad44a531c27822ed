/*
 * Thin logging wrapper over the app's default SharedPreferences. Each getInstance call builds a
 * new wrapper over the same stored preferences.
 */
package app.bravelio.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class PreferenceStore {
  private final SharedPreferences prefs;  

  private PreferenceStore(Context context) {
    prefs =  PreferenceManager.getDefaultSharedPreferences(context);
  }
  
  
  public static PreferenceStore getInstance(Context context) {
    return new PreferenceStore(context);
  }
  
  public int getInt(String key, int def){
    // The value is read once for the log line and again for the return.
    Logger.info("KEY:" + key + "getData" + prefs.getInt(key, def));
    return prefs.getInt(key, def);
  }
  
  public String getString(String key, String def){
    Logger.info("KEY:" + key + "getData"  + prefs.getString(key, def));
    return prefs.getString(key, def);
  }
  
  public void putInt(String key, int val){
    Logger.info("KEY:" + key + "data" + val);
    SharedPreferences.Editor editor = prefs.edit();
    // apply writes asynchronously and reports no result, unlike remove.
    editor.putInt(key, val).apply();
  }
  
  public void putString(String key, String val){
    Logger.info("KEY:" + key + "data"  + val);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, val).apply();
  }
  
  public boolean remove(String key){
    Logger.info("remove KEY:" + key);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(key);
    // commit writes synchronously and returns whether the removal was saved.
    return editor.commit();
  }
}
