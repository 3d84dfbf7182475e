/*
 * Reads the ads asset whole as UTF-8 text, parses it as a JSON array and maps each element, in
 * array order, to one AdsItem. Read and parse failures reach the caller as exceptions, and an
 * empty array gives an empty list.
 */
package common;

import android.content.Context;

import adsmodel.AdsItem;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the house ads from the JSON array in assets/ads/ads.json.
 */
public class AdsLoader {

    public static final String ADS_FILE = "ads/ads.json";

    public ArrayList<AdsItem> load(Context context) throws IOException, JSONException {
        String json;
        // try-with-resources closes the asset stream even when reading fails.
        try (InputStream in = context.getAssets().open(ADS_FILE)) {
            json = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        JSONArray array = new JSONArray(json);
        ArrayList<AdsItem> ads = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Throws JSONException when an element is not an object, so one bad entry fails the
            // whole load.
            JSONObject o = array.getJSONObject(i);
            AdsItem item = new AdsItem();
            // Missing keys leave the defaults: empty strings, closable false and countDownSeconds
            // 0.
            item.name = o.optString("name");
            item.description = o.optString("description");
            item.buttonText = o.optString("buttonText");
            item.imageName = o.optString("imageName");
            item.backgroundColor = o.optString("backgroundColor");
            item.url = o.optString("url");
            item.closable = o.optBoolean("closable");
            item.countDownSeconds = o.optInt("countDownSeconds");
            ads.add(item);
        }
        return ads;
    }
}
