/*
 * Loads the JSON asset defaultConfiguration.json once, at construction, and serves access keys
 * from it. Each key is a two-element array stored under a lookup name. Both elements go through
 * XorBase64Decoder with the same key string, and the two results are joined. Any load or parse
 * failure leaves the config null, after which every lookup logs and returns an empty string.
 */
package com.amazon.appaccesskeyprovider;

import android.content.Context;
import android.util.Log;

import app.text.TextStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyConfig {

  private static final String TAG = "a";
  private JSONObject config;
  private Context context;
  private XorBase64Decoder keyDecryptor;

  public KeyConfig(Context context) {
    this.context = context;
    this.keyDecryptor = new XorBase64Decoder();
    try {
      this.config = loadJsonConfig(this.context, "defaultConfiguration.json");
    } catch (IOException e) {
      Log.e(TAG, "Error in loading keys from config file" + Log.getStackTraceString(e));
    }
  }

  private JSONObject loadJsonConfig(Context context, String configurationFile) throws IOException {
    InputStream is = context.getAssets().open(configurationFile);
    Reader reader =new InputStreamReader(is, StandardCharsets.UTF_8);
    String config = TextStreams.toString(reader);
    JSONObject jsonObject = null;
    try {
      // Malformed JSON is logged and gives null, which getAccessKey treats the same as a missing
      // asset.
      jsonObject = new JSONObject(config);
    } catch (JSONException e) {
      Log.e(TAG, "Error in converting configuration into json object: "
          + Log.getStackTraceString(e));
    }
    return jsonObject;
  }

  /**
   * Returns the access key stored in two chunks under the given key type, or "" if unavailable.
   */
  public String getAccessKey(String accessKeyType) {
    if (config == null) {
      Log.e(TAG, "Cannot return valid keys");
      return "";
    } else {
      try {
        // A name that is not in the config makes get throw JSONException, which is caught below
        // and turned into "".
        JSONArray accessKeys = (JSONArray)config.get(accessKeyType);
        // Only entries 0 and 1 are used. An array shorter than two makes getString throw
        // JSONException, which also ends in "".
        String accessKeyChunk1 = accessKeys.getString(0);
        String accessKeyChunk2 = accessKeys.getString(1);
        String xorKey = "XOR_KEY_PLACEHOLDER";
        return this.keyDecryptor.decrypt(accessKeyChunk1, xorKey)
            + this.keyDecryptor.decrypt(accessKeyChunk2, xorKey);
      } catch (JSONException e) {
        Log.e(TAG, "Unexpected JSON exception ", e);
      }

      return "";
    }
  }
}
