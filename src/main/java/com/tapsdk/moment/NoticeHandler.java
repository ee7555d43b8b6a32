package com.tapsdk.moment;

import android.net.Uri;
import android.util.Base64;

import com.tapsdk.moment.entities.NoticeInfo;
import com.tds.common.net.ResponseBean;
import com.tds.common.net.Skynet;
import com.tds.common.net.json.TypeRef;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fetches the unread notice count, making at most one request per 60-second window and replaying
 * the last outcome in between.
 */
public class NoticeHandler {
    private static NoticeHandler noticeHandler;
    private NoticeListener noticeListener;
    private volatile long lastSendTime = 0;
    private volatile boolean lastSuccess = false;
    private volatile int noticeNum = 0;

    private NoticeHandler(NoticeListener listener) {
        this.noticeListener = listener;
    }

    /**
     * The first caller's listener is kept; listeners passed on later calls are ignored.
     */
    public static NoticeHandler getInstance(NoticeListener noticeListener) {
        if (noticeHandler == null) {
            noticeHandler = new NoticeHandler(noticeListener);
        }

        return noticeHandler;
    }

    public synchronized void startObserverNotice(String cusId, AccessToken token) {
        if (noticeListener == null) {
            return;
        }
        // 如果距离上次请求大于60秒, 重新请求接口刷新
        long currentTime = System.currentTimeMillis() / 1000;
        long difference = currentTime - lastSendTime;
        // Times are in seconds. Because lastSendTime starts at 0, the first call always sends a
        // request.
        if (difference > 60) {
            String xuaQuery = "";
            try {
                String package_name = TapMoment.isCN ? "itkMoments" : "itkMomentsIntl";
                String xua = "V=1&PN=" + package_name
                        + "&VN_CODE=" + BuildConfig.VERSION_CODE
                        + "&VN=" + BuildConfig.VERSION_NAME
                        + "&LANG=" + Locale.getDefault().getLanguage()
                        + "&LOC=" + Locale.getDefault().getCountry();
                // If encoding fails, xuaQuery stays empty and the request is still sent without
                // X-UA.
                xuaQuery = "&X-UA=" + URLEncoder.encode(xua, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String host = TapMoment.isCN ? "https://feed-cn.example/" :
                    "https://feed-global.example/";
            // 通过模块提供的地址进行替换
            host = HostReplaceUtil.getInstance().getReplacedHost(host);
            String url = host + "api/feed/v6/reminder-with-user?client_id=" + cusId + xuaQuery;
            Map<String, String> heads = new HashMap<>();
            // The signature covers the final url including the query, so it must be computed after
            // the url is complete; a null sign means no authorization header.
            String sign = getAuthorizationSign(url, token);
            if (null != sign) {
                heads.put("authorization", sign);
            }
            Map<String, String> queries = new HashMap<>();
            Skynet.getInstance()
                    .getTdsApiClient(TapMoment.SDK_NAME)
                    .getAsync(new TypeRef<ResponseBean<NoticeInfo>>() {
                    }, url, queries, heads)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ResponseBean<NoticeInfo>>() {
                        @Override
                        public void call(ResponseBean<NoticeInfo> noticeInfoResponseBean) {
                            if (noticeInfoResponseBean.success) {
                                NoticeInfo noticeInfo = noticeInfoResponseBean.data;
                                if (noticeInfo != null) {
                                    // The reported count is the app count plus the user count, for
                                    // example 2 + 3 gives "5".
                                    noticeNum = noticeInfo.appNoticeNum + noticeInfo.userNoticeNum;
                                    lastSuccess = true;
                                    noticeListener.onGetNoticeSuccess(noticeNum + "");
                                } else {
                                    lastSuccess = false;
                                    noticeListener.onGetNoticeFail("no data");
                                }
                            } else {
                                lastSuccess = false;
                                noticeListener.onGetNoticeFail("no data");
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            lastSuccess = false;
                            noticeListener.onGetNoticeFail(throwable != null ? throwable.getMessage() : "");
                        }
                    });
            // This is stamped when the request is sent, not when it completes. Failed requests
            // therefore also hold off retries for 60 seconds, and calls made before the response
            // arrives replay the previous outcome.
            lastSendTime = currentTime;
        } else {
            if (lastSuccess) {
                noticeListener.onGetNoticeSuccess(noticeNum + "");
            } else {
                noticeListener.onGetNoticeFail("no data");
            }
        }
    }

    /**
     * Builds a MAC authorization header value, or returns null when the HMAC cannot be computed.
     */
    private String getAuthorizationSign(String originUrl, AccessToken token) {
        // Host and port are those of the url as sent, which may be a replaced host.
        Uri uri = Uri.parse(originUrl);
        String host = uri.getHost();
        int port = uri.getPort() != -1 ? uri.getPort() : "http".equals(uri.getScheme()) ? 80 : 443;
        String nonce = Utils.randomStr(5);
        long ts = System.currentTimeMillis() / 1000;
        // Only the path and query are signed, for example
        // "/api/feed/v6/reminder-with-user?client_id=...".
        String url = uri.getEncodedPath() + "?" + uri.getEncodedQuery();
        String kid = token.kid;
        String mac_key = token.mac_key;
        List<String> signatureBaseArray = new ArrayList<>();
        signatureBaseArray.add(ts + "");
        signatureBaseArray.add(nonce);
        signatureBaseArray.add("GET");
        signatureBaseArray.add(url);
        signatureBaseArray.add(host);
        signatureBaseArray.add(port + "");
        // The trailing empty element, together with the final newline, makes the base end in two
        // newlines.
        signatureBaseArray.add("");

        String signatureBase = signatureBaseArray.toString();

        signatureBase = signatureBase.replace("[", "");
        signatureBase = signatureBase.replace("]", "");
        // For example, [100, abcde, GET, /p, h, 443, ] becomes "100\nabcde\nGET\n/p\nh\n443\n\n".
        signatureBase = signatureBase.replace(", ", "\n");
        signatureBase += "\n";

        String signature = computeSignature(signatureBase, mac_key);

        if (signature != null) {
            signature = "MAC id=\"" + kid +
                    "\",ts=\"" + ts +
                    "\",nonce=\"" + nonce +
                    "\",mac=\"" + signature + "\"";
        }

        return signature;
    }

    /**
     * HMAC-SHA1 over the UTF-8 base, Base64-encoded without line breaks; the key bytes use the
     * platform default charset. Any exception yields null.
     */
    private String computeSignature(String baseString, String keyString) {
        SecretKey secretKey = new SecretKeySpec(keyString.getBytes(), "HmacSHA1");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            byte[] text = baseString.getBytes("UTF-8");
            return Base64.encodeToString(mac.doFinal(text), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface NoticeListener {
        void onGetNoticeSuccess(String noticeNum);

        void onGetNoticeFail(String errorMessage);
    }
}
