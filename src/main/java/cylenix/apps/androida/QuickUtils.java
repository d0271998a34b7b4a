/*
 * Static helpers for one shared preferences file named "SHARED_PREFS", holding string settings and
 * lists of JSON objects or strings written as JSON array text under a key. The preferences object,
 * its editor and the asset manager are cached in static fields on first use, so the first Context
 * passed sets them up and later calls reuse them whatever context they pass. Save methods go
 * through setSetting, which commits at once; load methods return an empty list for a missing key
 * and a partial list if parsing stops midway. The rest cover cached fonts, base64 bitmaps,
 * dp-to-pixel conversion and styled toasts.
 */
package cylenix.apps.androida;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickUtils {

    /**
     * Filled on demand with one Typeface per distinct file name and never cleared.
     */
    private static HashMap<String, Typeface> mFontMap = new HashMap<>();
    private static AssetManager assetManager;

    private static SharedPreferences sharedPrefs;
    /**
     * A single editor is shared by all writes; each setter puts its change and commits it right
     * away.
     */
    private static SharedPreferences.Editor sharedPrefsEditor;

    private static SharedPreferences getSharedPrefs(final Context context) {
        if (sharedPrefs == null) {
            sharedPrefs = context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
        }

        return sharedPrefs;
    }

    private static SharedPreferences.Editor getSharedPrefsEditor(final Context context) {
        if (sharedPrefsEditor == null) {
            sharedPrefsEditor = getSharedPrefs(context).edit();
        }

        return sharedPrefsEditor;
    }

    public static String getSetting(final Context context, final String name) {
        // A missing key gives the empty string, so an unset setting reads the same as one saved as
        // "".
        return getSharedPrefs(context).getString(name, "");
    }

    public static void setSetting(final Context context, final String name, final String value) {
        getSharedPrefsEditor(context).putString(name, value);
        // commit() writes synchronously; its boolean result is not checked.
        getSharedPrefsEditor(context).commit();
    }

    public static void removeSetting(final Context context, final String name) {
        getSharedPrefsEditor(context).remove(name);
        getSharedPrefsEditor(context).commit();
    }

    public static ArrayList<JSONObject> getSavedJSONArrayList(final Context context, final String name){
        ArrayList<JSONObject> items = new ArrayList<>();

        try {
            // A missing key gives "[]" and so an empty list. Parsing stops at the first bad
            // element: for the text [{"a":1}, 5, {"b":2}] getJSONObject(1) throws and only the
            // first object is returned.
            JSONArray jsonArray = new JSONArray(QuickUtils.getSharedPrefs(context).getString(name, "[]"));

            for (int i=0; i<jsonArray.length(); i++){
                JSONObject item = jsonArray.getJSONObject(i);
                items.add(item);
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return items;
    }


    /**
     * Builds the list in array order; if an element is not an object, the elements before it are
     * returned.
     */
    public static ArrayList<JSONObject> convertToArrayList(JSONArray jsonArray){
        ArrayList<JSONObject> items = new ArrayList<>();
        try {
            for (int i=0; i<jsonArray.length(); i++){
                items.add(jsonArray.getJSONObject(i));
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return items;
    }

    public static ArrayList<String> convertToArrayListWithStrings(JSONArray jsonArray){
        ArrayList<String> items = new ArrayList<>();
        try {
            for (int i=0; i<jsonArray.length(); i++){
                items.add(jsonArray.getString(i));
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return items;
    }

    public static JSONArray convertToJSONArray(ArrayList<JSONObject> items){
        JSONArray jsonArray = new JSONArray();

        try {
            for (int i=0; i<items.size(); i++){
                // Putting at index i while i runs from 0 up keeps the array in list order.
                jsonArray.put(i, items.get(i));
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return jsonArray;
    }

    public static JSONArray convertToJSONArrayWithStrings(ArrayList<String> items){
        JSONArray jsonArray = new JSONArray();

        try {
            for (int i=0; i<items.size(); i++){
                jsonArray.put(i, items.get(i));
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * Serializes the list and stores it as one string under the key; if putting an element fails,
     * nothing is stored and the previous value stays.
     */
    public static void saveJSONArrayList(final Context context, final String name, ArrayList<JSONObject> items){
        try {
            JSONArray jsonArray = new JSONArray();

            for (int i=0; i<items.size(); i++){
                jsonArray.put(i, items.get(i));
            }

            QuickUtils.setSetting(context, name, jsonArray.toString());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static ArrayList<String> getSavedStringArrayList(final Context context, final String name){
        ArrayList<String> items = new ArrayList<>();
        try {
            // Like getSavedJSONArrayList, a missing key yields an empty list and a failing element
            // stops the loop with the earlier strings kept.
            JSONArray jsonArray = new JSONArray(QuickUtils.getSharedPrefs(context).getString(name, "[]"));
            for (int i=0; i<jsonArray.length(); i++){
                items.add(jsonArray.getString(i));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return items;
    }

    public static void saveStringArrayList(final Context context, final String name, ArrayList<String> items){
        try {
            JSONArray jsonArray = new JSONArray();

            for (int i=0; i<items.size(); i++){
                jsonArray.put(i, items.get(i));
            }

            QuickUtils.setSetting(context, name, jsonArray.toString());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static Typeface getFont(final Context context, final String filename) {
        Typeface typeface = mFontMap.get(filename);

        if (typeface == null) {
            if (assetManager == null) {
                assetManager = context.getAssets();
            }

            // Fonts are read from the assets "fonts" folder, so "BebasNeue.otf" loads
            // "fonts/BebasNeue.otf". The result is cached only after createFromAsset returns, so a
            // failed load leaves nothing in the map.
            typeface = Typeface.createFromAsset(assetManager, "fonts/" + filename);
            mFontMap.put(filename, typeface);
        }

        return typeface;
    }

    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Always compresses as JPEG at quality 100 whatever the source format, so any transparency
        // is dropped.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        Log.e("LOOK", imageEncoded);
        return imageEncoded;
    }

    public static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        // decodeByteArray returns null when the decoded bytes are not an image.
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    public static float dipToPixels(final Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts by the screen density, so 16 dp at a density of 2.0 gives 32 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public static void showToast(final Context context, final String message){

        // A long toast centered on screen, with the toast_bg background and black text.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View toastView = toast.getView();
        toastView.setBackgroundResource(R.drawable.toast_bg);
        TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
        toastMessage.setTextColor(Color.BLACK);
        toast.show();
    }

    public static void showTestToast(final Context context, final String message){

        // Same styling as showToast, but short and shown at the top of the screen.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        View toastView = toast.getView();
        toastView.setBackgroundResource(R.drawable.toast_bg);
        TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
        toastMessage.setTextColor(Color.BLACK);
        toast.show();
    }
}
