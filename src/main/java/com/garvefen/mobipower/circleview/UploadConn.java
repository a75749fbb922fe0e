/*
 * Performs one circle-feed network request per instance. run() reads an action type and its
 * arguments from the ContentValues given to the constructor, then passes them to one of four
 * request helpers. Each helper builds its own DefaultHttpClient, sends a JSON POST or a GET, reads
 * the whole reply into a string, and checks both the HTTP status and a status_code field inside
 * the JSON. Results go back through ActionFactory.handleAction with the same action type. They can
 * also land in the circle tables on MobiService.mTabCollection, in shared preferences, or in the
 * static CircleItemDetailView.isGetShare flag. run() sets the actiontype and mPrefs fields before
 * it dispatches, and the helpers read them, so the helpers only work when run() calls them.
 */
package com.garvefen.mobipower.circleview;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Proxy;

import com.garvefen.mobipower.util.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadConn extends HttpConn {

    private static final String TAG = "UploadConn";
    private HttpPost httppost;
    private HttpGet httpget;
    private HttpResponse response = null;
    private HttpUriRequest mRequest = null;
    /**
     * Only getCircleItemShare assigns this field, to hold the reply to the share GET.
     */
    private HttpResponse mHttpResponse = null;
    private HttpEntity mHttpEntity = null;
    private HttpEntity entity;
    private Context mContext;
    private MobiService mService;
    /**
     * run() copies this from the request values before it dispatches. The helpers hand it back to
     * ActionFactory.handleAction, so the receiver knows which request finished.
     */
    private int actiontype;
    /**
     * run() opens this from the service's private PrefName file. getCircleItemShare writes the
     * share body and thumbnail into it.
     */
    private SharedPreferences mPrefs;

    /**
     * These request values must hold UIActionReceiver.ACTION_TYPE, plus every key that the
     * matching case in run() reads.
     */
    private ContentValues mPostValue;

    /**
     * The service is kept twice: once by the superclass, and once in mService, which run() uses
     * for preferences and the helpers pass to ActionFactory.
     */
    public UploadConn(MobiService service, ContentValues values, Context context) {
        super(service);
        mService = service;
        mPostValue = values;
        mContext = context;
    }

    @Override
    public void run() {
        try {
            MyLog.d(TAG, "UploadConn - run()!");
            // This has to happen before the switch, because the share helper writes through
            // mPrefs.
            mPrefs = mService.getSharedPreferences("PrefName",
                    Context.MODE_PRIVATE);
            // getAsInteger returns an Integer, so a missing key unboxes to a NullPointerException.
            // The Throwable catch below then logs it, and no request is sent.
            actiontype = mPostValue.getAsInteger(UIActionReceiver.ACTION_TYPE);
            switch (actiontype) {
                // type picks the table (1 for new, 2 for hot), start_position is the paging
                // offset, and circle_level is sent to the server as level.
                case UIActionReceiver.TYPE_CIRCLE_LIST:
                    int type = mPostValue
                            .getAsInteger("type");
                    int start_position = mPostValue
                            .getAsInteger("start_position");
                    int circle_level = mPostValue.getAsInteger("circle_level");
                    MyLog.e(TAG, "TYPE_CIRCLE_LIST conn");
                    circleListPost (type,start_position,circle_level);
                    break;
                case UIActionReceiver.TYPE_CIRCLE_ITEM_SHARE:
                    String postid = mPostValue
                        .getAsString("postid");
                    getCircleItemShare (postid);
                    break;
                case UIActionReceiver.TYPE_CIRCLE_ITEM_COMMENT:
                    String comment_postid = mPostValue
                        .getAsString("postid");
                    String comment = mPostValue
                        .getAsString("comment");
                    postCircleItemComment (comment_postid,comment);
                    break;
                case UIActionReceiver.TYPE_CIRCLE_ITEM_INFO_COUNTS:
                    // The full URL is passed on. The helper takes the post id from its postid=
                    // part and also uses the whole URL as the row key when it updates the tables.
                    String post_url = mPostValue
                        .getAsString("post_url");
                    postCircleItemInfoCounts (post_url);
                    break;
                default:
                    MyLog.e(TAG, "UploadConn- run() unsolved type " + actiontype);
                    break;
            }
        } catch (Throwable t) {
            // Catching Throwable means any failure in a helper, including runtime errors the
            // helper does not catch, ends in a log line and does not escape run().
            MyLog.e(TAG, "run(): ", t);
        }

        // Because every failure is caught above, run() reaches this log line whether or not the
        // request succeeded.
        MyLog.d(TAG, "UploadConn is closed");
    }

    private void postCircleItemInfoCounts (String post_url) {
        // lastIndexOf finds the last postid= and adding 7 skips its length, so a URL ending in
        // ?postid=42 yields 42. If the marker is missing, the index is -1+7=6 and the substring
        // starts at character 6.
        String postid = post_url.substring(post_url.lastIndexOf("postid=")+7,post_url.length());
        try {
            HttpPost httpPost = new HttpPost(
                    HttpUrls.CIRCLE_ITEM_INFO_COUNTS);
            HttpClient httpClient = new DefaultHttpClient();
            JSONObject jb = new JSONObject();
            try {
                // The id is sent as a JSON number. parseInt throws NumberFormatException when the
                // tail is not numeric; this method does not catch it, so it reaches the catch in
                // run().
                jb.put("postid",Integer.parseInt(postid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MyLog.e(TAG, jb.toString());
            StringEntity entity = new StringEntity(jb.toString());
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();
            // Only a body that arrives with HTTP 200 is parsed. Any other code is logged and no
            // callback is made.
            if (code == HttpStatus.SC_OK) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                MyLog.e(TAG, builder.toString());
                try {
                    JSONObject jsonObj = new JSONObject(builder.toString());
                    int status_code = StringUtil.getJsonInt(jsonObj,
                            "status_code");
                    // The JSON status_code must also be 200 before the tables are updated. The
                    // values then sent to ActionFactory are empty, so the action type alone
                    // reports that the counts changed.
                    if ((status_code==HttpStatus.SC_OK)) {
                        updateCIrcleItem (jsonObj,post_url);
                        ContentValues res = new ContentValues();
                        ActionFactory.handleAction(res, actiontype, mService);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                MyLog.e(TAG, "code=" + code);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes post_goods into the post_like column and view_counts into post_view_counts for every
     * row with this post_url in the new, hot and comment tables. The logged result is the row
     * count from the new table only. Nothing is written when mTabCollection is null.
     */
    private void updateCIrcleItem (JSONObject jsonObj,String posturl) {
        try {
            int post_goods = StringUtil.getJsonInt(jsonObj,
                    "post_goods");
            int view_counts = StringUtil.getJsonInt(jsonObj,
                    "view_counts");
            long result = 0;
            ContentValues cvs = new ContentValues();
            cvs.put("post_like", post_goods);
            cvs.put("post_view_counts", view_counts);
            if (MobiService.mTabCollection != null) {
                result = MobiService.mTabCollection.mCircleNewTable.update(cvs,"post_url=?",new String[]{posturl});
                MobiService.mTabCollection.mCircleHotTable.update(cvs,"post_url=?",new String[]{posturl});
                MobiService.mTabCollection.mCircleCommentTable.update(cvs,"post_url=?",new String[]{posturl});
            }
            MyLog.e(TAG, "update result=" + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a comment for a post and reports the server's status_code back through ActionFactory
     * under the key status_code, whatever that value is. An HTTP failure or a body that cannot be
     * parsed gives no callback.
     */
    private void postCircleItemComment(String postid, String comment) {
        try {
            HttpPost httpPost = new HttpPost(
                    HttpUrls.CIRCLE_ITEM_COMMENT);
            HttpClient httpClient = new DefaultHttpClient();
            JSONObject jb = new JSONObject();
            try {
                // The comment is URL-encoded as UTF-8 before it goes into the JSON, so a space
                // arrives as + and non-ASCII text as %XX sequences. The postid stays a string
                // here, unlike the numeric id in the counts request.
                jb.put("comment",URLEncoder.encode(comment, "utf-8"));
                jb.put("postid",postid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MyLog.e(TAG, jb.toString());
            StringEntity entity = new StringEntity(jb.toString());
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();
            if (code == HttpStatus.SC_OK) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                try {
                    JSONObject jsonObject = new JSONObject(builder.toString());
                    int status_code = StringUtil.getJsonInt(jsonObject,
                            "status_code");
                    ContentValues res = new ContentValues();
                    res.put("status_code",status_code);
                    ActionFactory.handleAction(res, actiontype, mService);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                MyLog.e(TAG, "code=" + code);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the share text and thumbnail for a post by appending the id straight onto the share
     * URL. On success it stores both in preferences and sets CircleItemDetailView.isGetShare to
     * true. An HTTP error or a JSON status of 400 sets the flag to false, and any other JSON
     * status leaves it unchanged. This helper never calls ActionFactory.
     */
    private void getCircleItemShare(final String postid) {
        HttpGet http = new HttpGet(
                HttpUrls.CIRCLR_ITEM_SHARE + postid);
        HttpClient client = new DefaultHttpClient();
        try {
            mHttpResponse = client.execute(http);
            if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream itstream = mHttpResponse.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(itstream));
                StringBuilder jsonResult = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    jsonResult.append(line);
                }
                MyLog.e(TAG, "jsonResult=" + jsonResult.toString());
                try {
                    JSONObject jsobject = new JSONObject(jsonResult.toString());
                    int status_code = StringUtil.getJsonInt(jsobject,
                            "status_code");
                    if (status_code == HttpStatus.SC_OK) {
                        String post_body = StringUtil.getJsonString(jsobject,
                                "post_body");
                        String thumb = StringUtil.getJsonString(jsobject,
                                "thumb");
                        // When run() reaches this method, actiontype is always
                        // TYPE_CIRCLE_ITEM_SHARE, so this case is the one taken.
                        switch (actiontype) {
                            case UIActionReceiver.TYPE_CIRCLE_ITEM_SHARE:
                                CircleItemDetailView.isGetShare = true;
                                break;
                            default:
                                break;
                        }
                        // Each value is committed in its own edit. Before the body is stored,
                        // removeUnusechar strips its paragraph tags.
                        mPrefs.edit().putString("circle_item_share_body",removeUnusechar(post_body)).commit();
                        mPrefs.edit().putString("circle_item_share_thumb", thumb).commit();
                    } else if (status_code == HttpStatus.SC_BAD_REQUEST) {
                        StringUtil.getJsonString(jsobject, "reason");
                        switch (actiontype) {
                        case UIActionReceiver.TYPE_CIRCLE_ITEM_SHARE:
                            CircleItemDetailView.isGetShare = false;
                            break;
                        default:
                            break;
                    }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A reply that is not HTTP 200 marks the share as unavailable.
                switch (actiontype) {
                    case UIActionReceiver.TYPE_CIRCLE_ITEM_SHARE:
                        CircleItemDetailView.isGetShare = false;
                        break;
                    default:
                        break;
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests one page of circle posts. The finally block always notifies ActionFactory with the
     * type and a request flag, which is true only when HTTP 200 was received. On success,
     * storeData also adds is_all.
     */
    private void circleListPost(int type, int start_position, int circle_level) {
        MyLog.e(TAG, "type=" + type + ";start_position=" + start_position);
        ContentValues res = new ContentValues();
        try {
            HttpPost httpPost = new HttpPost(
                    HttpUrls.CIRCLR_LIST);
            httpPost.addHeader("content-type","application/json");
            JSONObject jb = new JSONObject();
            try {
                jb.put("type",type);
                jb.put("s_p",start_position);
                // The page size of 10 sent here is the same number storeData compares against when
                // it sets is_all.
                jb.put("count", 10);
                jb.put("level", circle_level);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MyLog.e(TAG, jb.toString());
            HttpClient httpClient = new DefaultHttpClient();
            StringEntity entity = new StringEntity(jb.toString());
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                MyLog.e(TAG, builder.toString());
                // A request from offset 0 is a refresh, so the new table (type 1) or hot table
                // (type 2) is emptied before the new page is stored. Later pages are added after
                // the rows already there. Any other type clears nothing.
                if (start_position == 0) {
                    switch (type) {
                        case 1:
                            MobiService.mTabCollection.mCircleNewTable.delete(null, null);
                            break;
                        case 2:
                            MobiService.mTabCollection.mCircleHotTable.delete(null,null);
                            break;
                    }
                }
                storeData (type,res,builder.toString());
                res.put("request", true);
            } else {
                res.put("request", false);
            }
        } catch (IOException e) {
            // A network error sets the request flag to false, and the finally block still sends
            // the callback. A runtime exception skips this catch, but finally still runs before
            // the exception reaches run().
            e.printStackTrace();
            res.put("request", false);
        } finally {
            res.put("type", type);
            ActionFactory.handleAction(res, actiontype, mService);
        }
    }

    /**
     * Parses one page reply and inserts each post as a row in the new table (type 1) or the hot
     * table (type 2). For other types the rows are built but not inserted. res receives is_all,
     * which tells the caller whether more pages remain.
     */
    public void storeData (int type,ContentValues res,String jsonString) {
        JSONObject jb;
        try {
            // If jsonString is not a JSON object, this throws before any is_all value is put, so
            // res reaches the callback without is_all.
            jb = new JSONObject(jsonString);
            int status_code = StringUtil.getJsonInt(jb,
                    "status_code");
            if (status_code == HttpStatus.SC_OK) {
                JSONArray jba = StringUtil.getJsonArray(jb, "posts");
                // With a full page of 10 posts, is_all stays false. With 7 posts, or an empty
                // array, it becomes true and the caller stops paging.
                res.put("is_all", false);
                if (jba.length() < 10) {//统一判断，若小于设定的值，则认为大于应获得的总值
                    res.put("is_all", true);
                }
                if (jba.length() > 0) {
                    for (int i = 0; i < jba.length(); i++) {
                        JSONObject mJSONObject = StringUtil.getJsonObject(
                                jba, i);
                        String post_image_url = StringUtil.getJsonString(
                                mJSONObject, "post_image_url");
                        int post_like = StringUtil.getJsonInt(mJSONObject,
                                "post_like");
                        String post_thumb = StringUtil.getJsonString(
                                mJSONObject, "post_thumb");
                        String post_timestamp = StringUtil
                                .getJsonString(mJSONObject, "post_timestamp");
                        String post_title = StringUtil.getJsonString(
                                mJSONObject, "post_title");
                        int post_unlike = StringUtil.getJsonInt(mJSONObject,
                                "post_unlike");
                        String post_url = StringUtil.getJsonString(mJSONObject,
                                "post_url");
                        int post_view_counts = StringUtil.getJsonInt(
                                mJSONObject, "post_view_counts");
                        String post_forward_url = StringUtil.getJsonString(
                                mJSONObject, "post_forward_url");
                        ContentValues cvs = new ContentValues();
                        cvs.put("post_image_url",
                                post_image_url);
                        cvs.put("post_like",
                                post_like);
                        cvs.put("post_thumb",
                                post_thumb);
                        cvs.put("post_timestamp",
                                post_timestamp);
                        cvs.put("post_title", post_title);
                        cvs.put("post_unlike",
                                post_unlike);
                        cvs.put("post_url", post_url);
                        cvs.put("post_view_counts",
                                post_view_counts);
                        // The post_forward_url field is stored in the share_thumb column.
                        cvs.put("share_thumb",
                                post_forward_url);
                        MyLog.e(TAG, "post_forward_url=" + post_forward_url + ",post_url=" + post_url);
                        long result = 0;
                        switch (type) {
                            case 1:
                                result = MobiService.mTabCollection.mCircleNewTable.insert(cvs);
                                break;
                        case 2:
                            result = MobiService.mTabCollection.mCircleHotTable.insert(cvs);
                            break;
                        }
                        MyLog.e(TAG, "insert result=" + result);
                    }
                } else {
                    // An empty posts array returns here with is_all already set to true.
                    return;
                }
            } else {
                // A JSON status other than 200 also marks the list as complete, so paging stops.
                res.put("is_all", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears mProxy and removes the DEFAULT_PROXY route parameter from the inherited mHttpclient,
     * so that client connects directly. The request helpers in this class use their own
     * DefaultHttpClient instances and are not affected.
     */
    @Override
    public void setProxy() {
        mProxy = null;
        mHttpclient.getParams()
                .removeParameter(ConnRoutePNames.DEFAULT_PROXY);
    }

    /**
     * Does the same clearing as setProxy, but only when Android reports a system default proxy
     * host.
     */
    @Override
    public void removeProxy() {
        if (Proxy.getDefaultHost() != null) {
            mProxy = null;
            mHttpclient.getParams().removeParameter(
                    ConnRoutePNames.DEFAULT_PROXY);
        }
    }

    /**
     * Splits a bracketed list into its elements. The outer two characters are dropped, the array
     * is sized as the comma count plus one, and each piece between commas loses its first and last
     * character. For example, ["a","bc"] has inner text "a","bc", which gives size 2, and the
     * pieces become a and bc. Elements must not contain commas. For [] the result is a one-element
     * array holding null.
     */
    public String[] StrList(String ValStr) {
        int i = 0;
        String TempStr = ValStr;
        TempStr = TempStr.substring(1, TempStr.length() - 1);
        String returnStr[] = new String[TempStr.length() + 1
                - TempStr.replace(",", "").length()];
        TempStr = TempStr + ",";
        // The trailing comma added above lets the last element be cut like the others. The loop
        // ends when no comma remains or the remaining text starts with a comma.
        while (TempStr.indexOf(',') > 0) {
            returnStr[i] = TempStr.substring(1, TempStr.indexOf(',') - 1);
            TempStr = TempStr.substring(TempStr.indexOf(',') + 1,
                    TempStr.length());
            i++;
        }
        return returnStr;
    }

    //过滤不需要的字符
    public String removeUnusechar(String s){
        // Strips paragraph tags by removing every <p, then every >, then every </p, in that order.
        // For <p>hi</p> this gives >hi</p, then hi</p, then hi. Any other > in the text is removed
        // as well.
        if (s.contains("<p")){
            s = s.replace("<p","");
        }
        if (s.contains(">")){
            s = s.replace(">","");
        }
        if (s.contains("</p")){
            s = s.replace("</p","");
        }
        return s;
    }
}
