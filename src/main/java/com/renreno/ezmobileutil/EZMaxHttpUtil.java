package com.renreno.ezmobileutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.renreno.ezmaxandroid.EZMaxApplication;
import com.renreno.ezmaxandroid.EZMaxWebActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * HTTP calls to the app's server and the device's network state. Every call is blocking, so it
 * must run off the main thread. Failures are not thrown: the JSON and stream calls give null and
 * the download gives false, which is what the callers test for.
 */
public class EZMaxHttpUtil {

    private static final int CONNECT_TIMEOUT = 30000;

    private static final int READ_TIMEOUT = 120000;

    private static final String CHARSET = "UTF-8";

    /**
     * Splits the query of a URL into its parameters, decoded with enc. The query is what follows
     * the first "?"; a string without "?" is taken as the query itself, so "a=1&b=2" and
     * "http://h/p?a=1&b=2" give the same map. The map keeps the URL's order, a repeated key keeps
     * its last value and a key without "=" maps to "". A value that does not decode is kept as it
     * was sent.
     */
    public static HashMap parseQueryParameters(String url, String enc) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if (url == null) {
            return params;
        }
        String query = url.indexOf("?") >= 0 ? url.substring(url.indexOf("?") + 1) : url;
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf("=");
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(decode(key, enc), decode(value, enc));
        }
        return params;
    }

    private static String decode(String text, String enc) {
        try {
            return URLDecoder.decode(text, enc);
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Makes a URL that arrives partly decoded (spaces, quotes, braces in the query) valid again:
     * characters a URL cannot hold are percent-encoded as UTF-8, while escapes already present
     * ("%20") and the URL's own delimiters are kept, so an encoded URL passes unchanged.
     */
    public static String fixEMMServerUrlEncoding(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < url.length(); i++) {
                char c = url.charAt(i);
                boolean escape = c == '%' && i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2));
                if (escape || (c < 128 && (Character.isLetterOrDigit(c) || "-._~:/?@!$&'()*+,;=".indexOf(c) >= 0))) {
                    sb.append(c);
                } else {
                    int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
                    for (byte b : url.substring(i, end).getBytes(CHARSET)) {
                        sb.append('%').append(String.format("%02X", b & 0xff));
                    }
                    i = end - 1;
                }
            }
        } catch (Exception e) {
            return url;
        }
        return sb.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /**
     * GET that answers a JSON object, or null when the server cannot be reached or does not
     * answer JSON.
     */
    public static JSONObject getJSONService(String url) {
        try {
            HttpURLConnection con = openConnection(url);
            return readJSON(con);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Form POST (application/x-www-form-urlencoded) of params, answering a JSON object or null.
     */
    public static JSONObject getJSONHttpPost(String url, LinkedHashMap<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append("&");
                }
                body.append(URLEncoder.encode(param.getKey(), CHARSET)).append("=")
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), CHARSET));
            }
            return post(url, "application/x-www-form-urlencoded; charset=UTF-8", body.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * POST of a JSON document as the request body (the poll of the SQLite sync), answering a JSON
     * object or null.
     */
    public static JSONObject getJSONHttpPollPost(String url, String jsonBody) {
        return post(url, "application/json; charset=UTF-8", jsonBody, null);
    }

    /**
     * POST of a JSON document for the map's data sources. The WebView's session cookie for the
     * URL goes with it, as it does with the map configuration request.
     */
    public static JSONObject getMapJSONObject(String url, String jsonBody) {
        String cookie = null;
        try {
            cookie = CookieManager.getInstance().getCookie(url);
        } catch (Exception e) {
            // no WebView cookie store, the request goes without a cookie
        }
        return post(url, "application/json; charset=UTF-8", jsonBody, cookie);
    }

    private static JSONObject post(String url, String contentType, String body, String cookie) {
        try {
            HttpURLConnection con = openConnection(url);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            if (cookie != null && cookie.length() > 0) {
                con.setRequestProperty("Cookie", cookie);
            }
            try {
                OutputStream out = con.getOutputStream();
                try {
                    out.write((body == null ? "" : body).getBytes(CHARSET));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                con.disconnect();
                throw e;
            }
            return readJSON(con);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the answer as a JSON object. An error status still gives the object when the server
     * explains the error in JSON (errMsg); any other answer gives null.
     */
    private static JSONObject readJSON(HttpURLConnection con) throws IOException {
        try {
            int status = con.getResponseCode();
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            if (in == null) {
                return null;
            }
            String text = convertStreamToString(in).trim();
            in.close();
            if (!text.startsWith("{")) {
                return null;
            }
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            return null;
        } finally {
            con.disconnect();
        }
    }

    /**
     * GET of the offline configuration XML, or null when it cannot be fetched.
     */
    public static String getXmlEMMOfflineConfig(String url) {
        try {
            HttpURLConnection con = openConnection(url);
            try {
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = con.getInputStream();
                String xml = convertStreamToString(in);
                in.close();
                return xml.trim().length() > 0 ? xml : null;
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the answer of a GET to filePath. Returns true only when the server answered 200 and
     * the whole body was written; a partial file is removed.
     */
    public static boolean downloadFile(String url, String filePath) {
        File file = new File(filePath);
        boolean started = false;
        try {
            HttpURLConnection con = openConnection(url);
            try {
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                if (file.getParentFile() != null && !file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                InputStream in = con.getInputStream();
                OutputStream out = new FileOutputStream(file);
                started = true;
                try {
                    copy(in, out);
                } finally {
                    out.close();
                    in.close();
                }
                return true;
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (started) {
                file.delete();
            }
            return false;
        }
    }

    /**
     * Opens the body of a file on the server for the caller to read and close, or gives null.
     */
    public static InputStream downloadRelatedFile(String url) {
        return getHttpResponseStream(url);
    }

    /**
     * Opens the body of a GET for the caller to read and close, or gives null when the server
     * cannot be reached or answers anything but 200.
     */
    public static InputStream getHttpResponseStream(String url) {
        try {
            HttpURLConnection con = openConnection(url);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                con.disconnect();
                return null;
            }
            return con.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uploads a file as multipart/form-data with the document's owner, name, description and
     * type, and gives the server's answer (JSON with "message", empty on success, and
     * "DOCINFOID"), or null when the upload did not go through.
     */
    public static String doMaxWOFileHttpPost(String url, String ownerId, String docName, String docDesc,
            String docType, String fileName, File file) {
        String boundary = "----EZMaxBoundary" + System.currentTimeMillis();
        try {
            HttpURLConnection con = openConnection(url);
            try {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = con.getOutputStream();
                String[][] fields = { { "ownerId", ownerId }, { "docName", docName }, { "docDesc", docDesc },
                        { "docType", docType } };
                for (String[] field : fields) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0]
                            + "\"\r\n\r\n" + (field[1] == null ? "" : field[1]) + "\r\n").getBytes(CHARSET));
                }
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(CHARSET));
                out.close();
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream answer = con.getInputStream();
                String result = convertStreamToString(answer);
                answer.close();
                return result;
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the image at url, or gives null.
     */
    public static Bitmap bitmapFromUrl(String url) {
        try {
            InputStream in = getHttpResponseStream(url);
            if (in == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole stream as UTF-8 text. The stream is left open for the caller to close.
     */
    public static String convertStreamToString(InputStream is) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(is, out);
            return out.toString(CHARSET);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Opens a connection with the app's timeouts. Over https, a server whose chain lacks its
     * intermediate certificate (NeedInstallCert) is checked against the certificate the web view
     * downloaded to "EMM Download/test.crt"; a server the user chose to trust in the web view
     * (SslUntrusted and ProcessAnyway "YES") is accepted for the configured host only.
     */
    private static HttpURLConnection openConnection(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(CONNECT_TIMEOUT);
        con.setReadTimeout(READ_TIMEOUT);
        con.setUseCaches(false);
        if (con instanceof HttpsURLConnection) {
            Context app = EZMaxApplication.getContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            HttpsURLConnection https = (HttpsURLConnection) con;
            if (EZMaxWebActivity.needInstallCert()) {
                File certFile = new File(app.getCacheDir().toString() + "/EMM Download/test.crt");
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(null, null);
                InputStream in = new FileInputStream(certFile);
                store.setCertificateEntry("intermediate", CertificateFactory.getInstance("X.509").generateCertificate(in));
                in.close();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(store);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, tmf.getTrustManagers(), null);
                https.setSSLSocketFactory(ssl.getSocketFactory());
            } else if (EZMaxWebActivity.isSslUntrusted() && "YES".equalsIgnoreCase(prefs.getString("ProcessAnyway", "NO"))) {
                final String serverHost = new URI("https://" + prefs.getString("hostUrl", "")).getHost();
                if (serverHost != null && serverHost.equalsIgnoreCase(https.getURL().getHost())) {
                    SSLContext ssl = SSLContext.getInstance("TLS");
                    ssl.init(null, new TrustManager[] { new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    } }, null);
                    https.setSSLSocketFactory(ssl.getSocketFactory());
                    https.setHostnameVerifier(new HostnameVerifier() {
                        public boolean verify(String hostname, SSLSession session) {
                            return serverHost.equalsIgnoreCase(hostname);
                        }
                    });
                }
            }
        }
        return con;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    private static boolean isActiveNetworkOfType(int type) {
        NetworkInfo info = getActiveNetwork(EZMaxApplication.getContext());
        return info != null && info.getType() == type;
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isInternetAvailable() {
        return getActiveNetwork(EZMaxApplication.getContext()) != null;
    }

    public static boolean isWiFiAvailable() {
        return isActiveNetworkOfType(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isCellularAvailable() {
        return isActiveNetworkOfType(ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isEthernetAvailable() {
        return isActiveNetworkOfType(ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * The generation of the cellular connection ("2G", "3G", "4G", "5G"), or "Unknown".
     */
    public static String getNetworkClass(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        int subtype = info == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : info.getSubtype();
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "Unknown";
        }
    }

    /**
     * A line for the sync log naming the connection and its bandwidth as the system estimates it.
     */
    public static String getNetworkSpeed(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return "Network speed: no connection";
        }
        String name = info.getType() == ConnectivityManager.TYPE_MOBILE ? getNetworkClass(context) : info.getTypeName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps != null) {
                return "Network speed (" + name + "): " + caps.getLinkDownstreamBandwidthKbps() + " kbps down, "
                        + caps.getLinkUpstreamBandwidthKbps() + " kbps up";
            }
        }
        return "Network speed (" + name + "): unknown";
    }

    /**
     * Whether the page that failed online is the one the offline app bounces back from: the
     * stored offline URL ("ezxformselect://?...&backOnlineUrl=...") names its online page in
     * backOnlineUrl, read as if the offline page were loaded from cacheUrl. The two match on path,
     * whatever the host, scheme or query. mode "offline" is the only direction there is: an
     * online page failed and the offline app is offered.
     */
    public static boolean isMatchingOfflineVSOnlineApp(String failingUrl, String cacheUrl, String offlineUrl, String mode) {
        if (failingUrl == null || offlineUrl == null || !"offline".equalsIgnoreCase(mode)) {
            return false;
        }
        String params = offlineUrl.indexOf("://") >= 0 ? offlineUrl.substring(offlineUrl.indexOf("://") + 3) : offlineUrl;
        Map<String, String> map = parseQueryParameters(cacheUrl + (params.startsWith("?") ? "" : "?") + params, CHARSET);
        String backOnlineUrl = map.get("backOnlineUrl");
        if (backOnlineUrl == null || backOnlineUrl.length() == 0) {
            return false;
        }
        return pathOf(decode(backOnlineUrl, CHARSET)).equalsIgnoreCase(pathOf(failingUrl));
    }

    private static String pathOf(String url) {
        try {
            String path = new URI(fixEMMServerUrlEncoding(url)).getPath();
            return path == null ? "" : path.replaceAll("/+$", "");
        } catch (Exception e) {
            return url;
        }
    }
}
