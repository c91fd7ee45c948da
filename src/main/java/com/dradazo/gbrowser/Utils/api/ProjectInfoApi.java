/*
 * Talks to a remote HTTP API through Volley in two steps, using a fixed list of hosts.
 * newGetProjectInfo probes each host's /index.php in turn and stores the position of the first one
 * whose status code is 2000 in the shared static index. It then calls getInfo, which builds a
 * signed query for /v2/app.php on that host and hands the JSON reply, or null on any failure, to
 * the listener. The hashing and encoding helpers build the query argument and headers.
 * generateAPIToken is a separate utility that none of these calls.
 */
package com.dradazo.gbrowser.Utils.api;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.dradazo.gbrowser.Utils.AppHttpSingleton;
import com.dradazo.gbrowser.Utils.DateTimeUtils;
import com.dradazo.gbrowser.Utils.Utils;

import com.dradazo.gbrowser.interfaces.OnApiResponseListener;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectInfoApi {

    private static final String TAG = ProjectInfoApi.class.getSimpleName();
    private static final String DIGITS = "0123456789";
    private static final String ALPHABETS = "abcdefghijklmnopqrstuvxyz";
    /**
     * Hosts are probed in array order, and the chosen position is stored in index. Because the
     * array is static, a replacement read in newGetProjectInfo affects every later call.
     */
    private static String[] apiUrls = {
            "https://api1.example",
            "https://api2.example"
    };
    /**
     * Position in apiUrls of the host that last answered with code 2000. getInfo reads it, so it
     * is only meaningful after a successful probe.
     */
    private static int index=0;

     /**
      * Builds a token from one random digit, two random letters and the hex SHA-1 of the current
      * date string, lowercased as a whole. Returns null if the SHA-1 digest is unavailable.
      */
     public static String generateAPIToken() {
         String outputString = null;

         Random generator = new Random();
         int digitIndex = generator.nextInt(9);
         String apiKeyDigit = DIGITS.substring(digitIndex, digitIndex + 1);

         // pick two random letters
         int alphaIndex1 = generator.nextInt(24);
         String apiKeyAlpha1 = ALPHABETS.substring(alphaIndex1, alphaIndex1 + 1);
         int alphaIndex2 = generator.nextInt(24);
         String apiKeyAlpha2 = ALPHABETS.substring(alphaIndex2, alphaIndex2 + 1);


         try {
             String prefix = apiKeyDigit +
                  apiKeyAlpha1 +
                  apiKeyAlpha2;
             // The hash part depends only on this string, so calls that see the same date string
             // differ only in their three-character prefix.
             String currDateStr = DateTimeUtils.getYyyyMMdd();

             MessageDigest md = MessageDigest.getInstance("SHA-1");
             byte[] digested = md.digest(currDateStr.getBytes());
             String sha1Hex = Utils.byteArray2HexString(digested);

             outputString = prefix + sha1Hex;
             outputString = outputString.toLowerCase();
             } catch (NoSuchAlgorithmException ex) {
            Log.d(TAG, "generateAPIToken Exception:"+ Utils.printStackTrace(ex));
        }
         return outputString;
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as lowercase hex. Any exception,
     * including a null argument, is printed and yields null.
     */
    public static String getMD5LowerCase(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            byte[] digest = md5.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            // Reading the digest as a positive BigInteger and formatting it with %032x keeps
            // leading zeros, so the result is always 32 characters even when the first digest byte
            // is 0x00.
            return String.format("%032x", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encodes without padding or line breaks, then maps '+' to '-' and '/' to '_' so the text can
     * go into a URL query.
     */
    public static String base64url(byte[] buf) {
        String b64 = Base64.encodeToString(buf, Base64.NO_PADDING | Base64.NO_WRAP);
        String b64str = b64.replaceAll("=+$", "");
        b64str = b64str.replaceAll("\"", "-");
        b64str = b64str.replaceAll("\\+", "-");
        b64str = b64str.replaceAll("/", "_");
        return b64str;
    }

    /**
     * Divides epoch milliseconds by one million and rounds. For example, 1700000000000 ms gives
     * 1700000, so the value changes only about every 1000 seconds, and callers within that window
     * get the same string.
     */
    public static String getCurrentTime() {
        double divisor = 1E06;
        long currentMillis = System.currentTimeMillis();
        long coarseTime = Math.round(currentMillis/divisor);
        return String.valueOf(coarseTime);
    }

    /**
     * Gson serializes the string as a JSON literal, so the bytes include the surrounding quotes:
     * dmphpapp becomes "dmphpapp" with both quote characters.
     */
    public static byte[] parseUtf8(String string) {
        Gson gson = new Gson();
        return gson.toJson(string).getBytes();
    }

    /**
     * Probes host apiUrls[index]. On code 2000 it records the index and continues with getInfo. On
     * any other code, or on a network error, it recurses with index + 1. Once the last host fails,
     * it reports null, so the listener gets exactly one call per probe chain.
     */
    public static void newGetProjectInfo(final Context ctx, final int index, final OnApiResponseListener apiResponseListener) {
        String projectName = "da58c-02";
        Log.d(TAG, "getProjectInfo >>> projectName: "+projectName);
        // The JVM system property gbrowser.apiUrls (comma-separated) replaces the default hosts.
        String apiUrlsSetting = System.getProperty("gbrowser.apiUrls");
        if (apiUrlsSetting != null) {
            apiUrls = apiUrlsSetting.split(",");
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                apiUrls[index] + "/index.php",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            // The status field holds JSON text, not an object, so it is parsed a
                            // second time. A missing or non-integer code throws JSONException and
                            // ends the chain with null, without trying the next host.
                            JSONObject resultObject = new JSONObject(status);
                            String code = String.valueOf(resultObject.getInt("code"));
                            if (code.equals("2000")) {
                                // The parameter shadows the static field, so the class name is
                                // needed to store the winning host.
                                ProjectInfoApi.index = index;
                                getInfo(ctx, apiResponseListener);
                            } else {
                                if (index + 1 < apiUrls.length) {
                                    newGetProjectInfo(ctx, index + 1, apiResponseListener);
                                } else {
                                    apiResponseListener.onResponse(null);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "getProjectInfo Exception:" + Utils.printStackTrace(e));
                            apiResponseListener.onResponse(null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(index + 1 < apiUrls.length) {
                    newGetProjectInfo(ctx, index+1, apiResponseListener);
                } else {
                    apiResponseListener.onResponse(null);
                }
            }
        });
        // Uses a 10-second timeout, one retry and a backoff multiplier of 1, so a dead host costs
        // at most about 20 seconds before the next one is tried.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1f));
        AppHttpSingleton.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends the signed info request to the host chosen by the probe. Its success and error paths
     * each call the listener once: with the full response on success, or with null on error.
     */
    private static void getInfo(Context context, OnApiResponseListener apiResponseListener) {
        Log.d(TAG, "getInfo");
        // Seconds since the epoch. The same value goes into both the hashed parameter string and
        // the encoded b argument, so they agree.
        long unixTime = System.currentTimeMillis() / 1000L;
        // ASCII順にソート
        Map<String, String> params = new TreeMap<>();
        // putメソッドを使って、要素を追加していく
        params.put("mechanism", "dmphpapp");
        params.put("projectname", "da58c-02");

        params.put("timestamp", String.valueOf(unixTime));
        // keyを取得して、ソートする
        String[] keys = params.keySet().toArray(new String[0]);
        Arrays.sort(keys);

        // keyを昇順でソートして、key=valueの形式でStringを作成
        // &  で要素を追加していく
        StringBuilder sb = new StringBuilder();
        for (String s : keys) {
            sb.append(s).append("=").append(params.get(s)).append("&");
        }
        // 最後の&を削除
        if (sb.length() > 0) {
            // Drops the trailing '&', e.g.
            // "mechanism=dmphpapp&projectname=da58c-02&timestamp=1700000000".
            sb.deleteCharAt(sb.length() - 1);
        }
        //　privateキー追加
        String hashArguments = sb.toString() + "YOUR_API_SALT";
        // MD5 of the sorted parameter string with the fixed suffix appended. It forms the last
        // segment of the b argument.
        String firstHash = getMD5LowerCase(hashArguments);
        // The b argument has four dot-separated parts: the base64url of each JSON-quoted value
        // (mechanism, project name, timestamp), then the hex hash.
        String bArgument = base64url(parseUtf8("dmphpapp")) + '.' +
                base64url(parseUtf8("da58c-02")) + '.' +
                base64url(parseUtf8(String.valueOf(unixTime))) + '.' +
                firstHash;

        // The appcsrf header is the MD5 of the coarse time from getCurrentTime with a fixed
        // suffix, so it stays the same for requests made within the same roughly 1000-second
        // window.
        String csrfArguments = getCurrentTime() + "5566";
        String csrfMd5 = getMD5LowerCase(csrfArguments);

        // pseudo device id: "35" followed by the lengths of build fields mod 10
        String devIdShort = "35" +
                Build.BOARD.length()%10 + Build.BRAND.length()%10 +
                Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
                Build.ID.length()%10 + Build.USER.length()%10 +
                Build.TYPE.length()%10 + Build.DEVICE.length()%10 +
                Build.MANUFACTURER.length()%10 + Build.MODEL.length()%10 +
                Build.PRODUCT.length()%10;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                apiUrls[index] + "/v2/app.php?b=" + bArgument,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "success");
                        apiResponseListener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                apiResponseListener.onResponse(null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("appcsrf", csrfMd5);
                headers.put("UUID", devIdShort);
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,1,1f));
        AppHttpSingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }
}
