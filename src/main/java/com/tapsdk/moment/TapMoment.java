/*
 * Static entry point for showing and publishing to the moment dialog. initSdk stores a weak
 * reference to the host activity and the client id, and registers an HTTP client, activity
 * lifecycle callbacks and a local broadcast receiver; a later init unregisters the previous
 * callbacks and receiver first. The public open, publish, user and scene calls build a Config and
 * JSON payloads, and all of them end in openTapMoment, which packs everything into a Bundle for
 * TapTapMomentPlatform.showMomentDialog. Broadcasts, and pauses or resumes of the platform's
 * activity, come back as integer codes to the one registered TapMomentCallback. The open and
 * publish paths run checkInit, so init must come first, and fetchNotification reads a token
 * through TapTapMomentModel before starting NoticeHandler.
 */
package com.tapsdk.moment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tapsdk.moment.utils.SimpleLocalBroadcastManager;
import com.tapsdk.moment.view.Alert;
import com.tapsdk.moment.view.BottomSheet;
import com.tapsdk.moment.view.FilePicker;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.XUAParams;
import com.tds.common.net.intercerptor.AddXUAInterceptor;
import com.tds.common.reactor.exceptions.FlowException;
import com.tapsdk.moment.utils.GUIDHelper;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态主类
 */

public class TapMoment {

    public static final String SDK_NAME = "TdsMoment";
    public static final String TAG = "TapTapMomentSdk";
    /**
     * Both version values feed makeCommonHeaders, so every request made through the registered
     * client carries this build's version code and name.
     */
    public static final int SDK_VERSION = BuildConfig.VERSION_CODE;
    public static final String SDK_VERSION_NAME = BuildConfig.VERSION_NAME;

    /**
     * Held weakly so the SDK does not keep the host activity alive; checkInit throws once it has
     * been collected, and the publish paths use it to resolve file paths.
     */
    private static WeakReference<Activity> activityWeakReference;
    /**
     * Passed unchanged as the "orientation" int in the Bundle; ORIENTATION_DEFAULT is what a new
     * Config holds when the caller sets nothing.
     */
    public static int ORIENTATION_DEFAULT = -1;
    public static int ORIENTATION_LANDSCAPE = 0;
    public static int ORIENTATION_PORTRAIT = 1;
    public static int ORIENTATION_SENSOR = 2;

    /**
     * Show-type codes written as "show_type" into the Bundle; their values come from
     * MomentComponent's type field, not from this class.
     */
    static int MOMENT_TYPE_COMMON = MomentComponent.COMMON.type;
    static int MOMENT_TYPE_PUBLISH_CONTENT = MomentComponent.MOMENT.type;
    static int MOMENT_TYPE_PUBLISH_VIDEO = MomentComponent.VIDEO.type;
    static int MOMENT_TYPE_USER_DOMAIN = MomentComponent.USER.type;
    static int MOMENT_TYPE_SCENE_ENTRY = MomentComponent.SCENE.type;

    /**
     * One listener shared by init, the broadcast receiver, the lifecycle callbacks and notice
     * fetches; each use null-checks it, so events fired while it is unset are dropped, and it must
     * be set before init to see INIT_SUCCESS or INIT_FAIL.
     */
    private static TapMomentCallback tapMomentListener;
    /**
     * Token source used only by getNoticeData.
     */
    private static TapTapMomentModel model = new TapTapMomentModel();

    //分享成功
    public static final int CALLBACK_CODE_PUBLISH_SUCCESS = 10000;
    //分享失败
    public static final int CALLBACK_CODE_PUBLISH_FAIL = 10100;
    //取消分享
    public static final int CALLBACK_CODE_PUBLISH_CANCEL = 10200;
    //拉取数据成功
    public static final int CALLBACK_CODE_GET_NOTICE_SUCCESS = 20000;
    //拉取数据失败
    public static final int CALLBACK_CODE_GET_NOTICE_FAIL = 20100;
    //显示动态页面
    public static final int CALLBACK_CODE_MOMENT_APPEAR = 30000;
    //关闭动态页面
    public static final int CALLBACK_CODE_MOMENT_DISAPPEAR = 30100;
    //初始化成功
    public static final int CALLBACK_CODE_INIT_SUCCESS = 40000;
    //初始化失败
    public static final int CALLBACK_CODE_INIT_FAIL = 40100;
    //关闭取消
    public static final int CALLBACK_CODE_ClOSE_CANCEL = 50000;
    //关闭确定
    public static final int CALLBACK_CODE_ClOSE_CONFIRM = 50100;
    //登录成功
    public static final int CALLBACK_CODE_LOGIN_SUCCESS = 60000;
    //场景事件
    public static final int CALLBACK_CODE_SCENE_EVENT = 70000;
    /**
     * Lifecycle codes sent when the platform's activity pauses (500) or resumes (600), rather than
     * through broadcasts.
     */
    public static final int CALLBACK_CODE_ON_STOP = 500;
    public static final int CALLBACK_CODE_ON_RESUME = 600;

    /**
     * Action names matched by the receiver registered in initSdk, each mapped to one CALLBACK_CODE
     * value; closeMoment(title, content) sends the two close actions itself.
     */
    public static final String TAP_MOMENT_APPEAR_ACTION = "appear.moment.taptap.action";
    public static final String TAP_MOMENT_DISAPPEAR_ACTION = "disappear.moment.taptap.action";
    public static final String TAP_MOMENT_PUBLISH_SUCCESS_ACTION = "publish_success.moment.taptap.action";
    public static final String TAP_MOMENT_PUBLISH_FAIL_ACTION = "publish_fail.moment.taptap.action";
    public static final String TAP_MOMENT_PUBLISH_CANCEL_ACTION = "publish_cancel.moment.taptap.action";
    public static final String TAP_MOMENT_CLOSE_CANCEL_ACTION = "close_cancel.moment.taptap.action";
    public static final String TAP_MOMENT_CLOSE_CONFIRM_ACTION = "close_confirm.moment.taptap.action";
    public static final String TAP_MOMENT_LOGIN_SUCCESS_ACTION = "login_success.moment.taptap.action";
    public static final String TAP_MOMENT_SCENE_EVENT_ACTION = "scene_event.moment.taptap.action";

    /**
     * Page strings accepted by directlyOpen, compared with equals, plus the extras keys it reads
     * the id from.
     */
    public static class Page{
        public static final String PAGE_USER = "tap://moment/user/";
        public static final String PAGE_SHORT_CUT = "tap://moment/scene/";
        public static final String PAGE_USER_ID_EXTRA_PARAM = "user_id";
        public static final String PAGE_SCENE_ID_EXTRA_PARAM = "scene_id";
    }

    /**
     * Written on every init call, even one that fails on a null activity, and passed on to
     * LocalizeManager.
     */
    public static boolean isCN;

    /**
     * Null until an init with a non-null activity; checkInit and getNoticeData both reject a null
     * value.
     */
    private static String clientId;

    /**
     * Kept so the next init can unregister these callbacks instead of stacking a second set.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * 同步传入横竖屏信息
     * @param activity 当前界面activity
     * @param clientId 申请tap接入信息生成的key
     */
    public static void init(Activity activity,String clientId) {
        // Defaults isCN to true through the two-argument initSdk.
        initSdk(activity,clientId);
    }

    /**
     * 同步传入横竖屏信息并结合语言信息
     *
     * @param activity 当前界面activity
     * @param clientId 申请tap接入信息生成的key
     * @param isCN 游戏语言标识，true代表中文，false代表英文
     */
    public static void init(Activity activity,String clientId,boolean isCN) {
        initSdk(activity,clientId,isCN);
    }

    /**
     * 设置对应事件回调函数
     *
     * @param callback 回调函数
     */
    public static void setCallback(TapMomentCallback callback) {
        // Takes effect for all later events; passing null silences them.
        tapMomentListener = callback;
    }


    /**
     * @param orientation 根据游戏添加的屏幕方向对社区展示横竖屏进行设置，默认值如下：
     *                    ORIENTATION_LANDSCAPE  = 0;
     *                    ORIENTATION_PORTRAIT   = 1;
     *                    ORIENTATION_SENSOR     = 2;
     */
    public static void open(int orientation) {
        // openTapMoment(Config) runs checkInit and then shows the common type with no payload.
        TapMoment.Config config = new TapMoment.Config();

        config.orientation = orientation;
        openTapMoment(config);
    }

    /**
     * page and extras must be non-null, and page must equal one of the two Page strings exactly; a
     * missing id key is passed on as null. For example, PAGE_USER with extras {user_id: "42"}
     * calls openUserCenter(orientation, "42").
     */
    public static void directlyOpen(int orientation, String page, Map<String, String> extras) {
        if (page.equals(Page.PAGE_SHORT_CUT)) {
            openSceneEntry(orientation, extras.get(Page.PAGE_SCENE_ID_EXTRA_PARAM));
        } else if (page.equals(Page.PAGE_USER)) {
            openUserCenter(orientation, extras.get(Page.PAGE_USER_ID_EXTRA_PARAM));
        } else {
            throw new IllegalArgumentException("unsupported page type");
        }
    }

    /**
     * Sends the scene id under "id" in params with null media data, so the Bundle's "data" is an
     * empty string; a null sceneId leaves params as {}, because org.json's put with a null value
     * removes the key.
     */
    public static void openSceneEntry(int orientation, String sceneId) {
        Config config = new Config();
        config.orientation = orientation;
        checkInit();

        JSONObject data = new JSONObject();
        try {
            data.put("id", sceneId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        openTapMoment(config, MOMENT_TYPE_SCENE_ENTRY, null, data);
    }

    /**
     * Same shape as openSceneEntry but with the user show type; the id goes under "id" here,
     * whereas openUserMomentById uses "tap_id".
     */
    public static void openUserCenter(int orientation, String userId) {
        checkInit();
        TapMoment.Config config = new TapMoment.Config();
        config.orientation = orientation;
        Log.d("moment", "openUserMoment id = " + userId);
        JSONObject data = new JSONObject();
        try {
            data.put("id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        openTapMoment(config, MOMENT_TYPE_USER_DOMAIN, null, data);
    }

    /**
     * publishVideo 发布视频动态
     * @param orientation 根据游戏添加的屏幕方向对社区展示横竖屏进行设置，默认值如下：
     *                    ORIENTATION_LANDSCAPE  = 0;
     *                    ORIENTATION_PORTRAIT   = 1;
     *                    ORIENTATION_SENSOR     = 2;
     * @param videoPath 附加视频路径
     * @param title 视频动态标题
     * @param description 视频动态描述
     */
    public static void publishVideo(int orientation, String[] videoPath, String title, String description) {
        checkInit();
        TapMoment.Config config = new Config();
        config.orientation = orientation;

        // Paths are filtered by FilePicker against the init activity; each field is added only
        // when non-empty, so with a null or empty array and no title or description the payload is
        // "{}".
        JSONArray videoPaths = FilePicker.getFileValidPathArray(videoPath, activityWeakReference.get());
        JSONObject data = new JSONObject();
        try {
            if (videoPaths != null && videoPaths.length() > 0) {
                data.put("video_paths", videoPaths);
            }
            if (title != null && title.length() > 0) {
                data.put("title", title);
            }
            if (description != null && description.length() > 0) {
                data.put("desc", description);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // The payload travels as media data (Bundle "data"), not as params.
        openTapMoment(config, MOMENT_TYPE_PUBLISH_VIDEO, data);
    }

    /**
     * Adds "image_paths" next to "video_paths"; both arrays are filtered the same way and left out
     * when null or empty.
     */
    public static void publishVideo(int orientation, String[] videoPath, String[] imagePath, String title, String description) {
        checkInit();
        TapMoment.Config config = new TapMoment.Config();
        config.orientation = orientation;

        JSONArray videoPaths = FilePicker.getFileValidPathArray(videoPath, activityWeakReference.get());
        JSONArray imagePaths = FilePicker.getFileValidPathArray(imagePath, activityWeakReference.get());
        JSONObject data = new JSONObject();
        try {
            if (videoPaths != null && videoPaths.length() > 0) {
                data.put("video_paths", videoPaths);
            }
            if (imagePaths != null && imagePaths.length() > 0) {
                data.put("image_paths", imagePaths);
            }
            if (title != null && title.length() > 0) {
                data.put("title", title);
            }
            if (description != null && description.length() > 0) {
                data.put("desc", description);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        openTapMoment(config, MOMENT_TYPE_PUBLISH_VIDEO, data);

    }


    public static void publish(int orientation, String[] imagePath, String content) {
        TapMoment.Config config = new TapMoment.Config();
        config.orientation = orientation;

        // checkInit runs inside publishMoment, after this Config is built.
        publishMoment(config, imagePath, content);
    }


    /**
     * Carries only the orientation; every public entry point builds a new one, so no setting
     * carries over between calls.
     */
    public static class Config {
        // 设置横竖屏
        public int orientation = ORIENTATION_DEFAULT;

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }
    }


    /**
     * 关闭界面
     */
    public static void close() {
        // Closes at once if the dialog is showing, otherwise queues the close to run when it next
        // shows.
        closeMoment();
    }

    public static void closeWithConfirmWindow(String title, String content) {
        // Asks for confirmation first; a null or empty title or content falls back to translated
        // defaults.
        closeMoment(title, content);
    }


    /**
     * Every event arrives as a code plus a message: the message is empty for most codes, the token
     * for 60000, the event text for 70000, and notice data or an error text for the 20000 codes;
     * init also sends 40000 or 40100, and lifecycle changes send 500 or 600.
     */
    public interface TapMomentCallback {

        /**
         * @param code
         * @param message
         * 30000   显示动态界面
         * 30100   销毁动态界面
         * 10000   分享动态成功
         * 10100   分享动态失败
         * 10200   分享动态取消
         * 20000   拉取动态通知提示数据成功
         * 20100   拉取动态通知提示数据失败
         * 50000   动态页面关闭时候确认弹框取消
         * 50100   动态页面关闭时候确认弹框确定
         * 60000   动态内登陆成功
         * 70000   动态埋点事件
         */
        void onCallback(int code, String message);
    }



    public static String getSdkVersion(){
        return SDK_VERSION_NAME;
    }

    /**
     * Throws instead of notifying the callback: first when init never stored an activity or a
     * non-null clientId, then when the stored activity has been garbage-collected.
     */
    private static void checkInit() {
        if(activityWeakReference == null || clientId == null) {
            throw new RuntimeException("please init first");
        }

        if(activityWeakReference.get() == null) {
            throw new RuntimeException("invalid activity setting");
        }
    }

    private static void initSdk(Activity activity, String clientId) {
        initSdk(activity, clientId,true);
    }

    /**
     * isCN is stored before the null check, so a failed init still changes it. The weak reference
     * must be set before initSkynet, because makeCommonHeaders reads it to initialize GUIDHelper.
     */
    private static void initSdk(Activity activity, String clientId, boolean isCN) {
        TapMoment.isCN = isCN;
        if (null == activity) {
            if (null != tapMomentListener) {
                tapMomentListener.onCallback(CALLBACK_CODE_INIT_FAIL, "invalid activity");
            }
            return;
        }
        activityWeakReference = new WeakReference<>(activity);
        initSkynet();
        TapTapMomentPlatform.init(activity);
        TapMoment.clientId = clientId;
        // Drops the lifecycle callbacks of any earlier init before registering these.
        if (null != lifecycleCallbacks) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the activity returned by TapTapMomentPlatform.getActivity() counts; pauses
                // and resumes of any other activity are ignored.
                if (activity == TapTapMomentPlatform.getActivity()) {
                    if (null != tapMomentListener) {
                        tapMomentListener.onCallback(CALLBACK_CODE_ON_RESUME, "");
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // A pause is reported with CALLBACK_CODE_ON_STOP (500); onActivityStopped sends
                // nothing.
                if (activity == TapTapMomentPlatform.getActivity()) {
                    if (null != tapMomentListener) {
                        tapMomentListener.onCallback(CALLBACK_CODE_ON_STOP, "");
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);


        SimpleLocalBroadcastManager simpleLocalBroadcastManager = SimpleLocalBroadcastManager.getInstance();
        // Unregisters first so that a repeated init replaces the receiver instead of adding
        // another.
        simpleLocalBroadcastManager.unRegisterReceiver();
        simpleLocalBroadcastManager.registerReceiver(new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(String action, Map<String, String> extraMap) {
                // Unknown actions, and any broadcast that arrives while no listener is set, are
                // dropped.
                if(null != action && null != tapMomentListener) {
                    switch (action) {
                        case TAP_MOMENT_APPEAR_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_MOMENT_APPEAR, "");
                            break;
                        case TAP_MOMENT_DISAPPEAR_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_MOMENT_DISAPPEAR, "");
                            break;
                        case TAP_MOMENT_PUBLISH_SUCCESS_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_PUBLISH_SUCCESS, "");
                            break;
                        case TAP_MOMENT_PUBLISH_FAIL_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_PUBLISH_FAIL, "");
                            break;
                        case TAP_MOMENT_PUBLISH_CANCEL_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_PUBLISH_CANCEL, "");
                            break;
                        case TAP_MOMENT_CLOSE_CANCEL_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_ClOSE_CANCEL, "");
                            break;
                        case TAP_MOMENT_CLOSE_CONFIRM_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_ClOSE_CONFIRM, "");
                            break;
                        case TAP_MOMENT_LOGIN_SUCCESS_ACTION: {
                            // extraMap is dereferenced for this action and for scene events, so
                            // both need a non-null map; a missing key forwards a null message.
                            String token = extraMap.get("token");
                            tapMomentListener.onCallback(CALLBACK_CODE_LOGIN_SUCCESS, token);
                            break;
                        }
                        case TAP_MOMENT_SCENE_EVENT_ACTION: {
                            String event = extraMap.get("event");
                            tapMomentListener.onCallback(CALLBACK_CODE_SCENE_EVENT, event);
                            break;
                        }
                    }
                }
            }
        });
        // Success is reported before localization is configured on the next line.
        if(null != tapMomentListener) {
            tapMomentListener.onCallback(CALLBACK_CODE_INIT_SUCCESS, "");
        }
        // Uses the same isCN flag that was stored at the start of initSdk.
        LocalizeManager.configSDKLocalize(SDK_NAME,activity,"TDSMomentLanguage.json",isCN);
    }


    private static void initSkynet() {
        // Registers a client under SDK_NAME whose interceptor adds the common XUA headers to each
        // request; the base URL is left empty here.
        TdsHttp.Client client  = TdsHttp.newClientBuilder()
                .addInterceptor(new AddXUAInterceptor(makeCommonHeaders()))
                .build();
        TdsApiClient tdsApiClient = new TdsApiClient.Builder()
                .baseUrl("")
                .tdsClient(client)
                .build();
        Skynet.getInstance().registerTdsClient(SDK_NAME, tdsApiClient);
    }

    private static XUAParams makeCommonHeaders() {
        // Needs activityWeakReference to be set already; the only caller is initSkynet, which runs
        // after it is assigned.
        GUIDHelper.INSTANCE.init(activityWeakReference.get());
        return XUAParams.getCommonXUAParams(SDK_NAME, SDK_VERSION, SDK_VERSION_NAME);
    }




    /**
     * Gets a token with true for isSupportXDCache, parses it into an AccessToken and passes it to
     * sendNoticeRequest. Every failure reports CALLBACK_CODE_GET_NOTICE_FAIL, and a token that
     * fails JSON parsing also rethrows as a RuntimeException from inside the listener.
     */
    private static void getNoticeData() {
            model.getAccessToken(true, new TapTapMomentModel.GetTapTokenListener() {
                @Override
                public void onSuccess(String accessTokenStr) {
                    // clientId is checked here because fetchNotification does not run checkInit.
                    if (null != accessTokenStr && null != clientId) {
                        AccessToken accessToken;
                        try {
                            accessToken = new AccessToken(accessTokenStr);
                        } catch (JSONException e) {
                            if (null != tapMomentListener) {
                                tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, "invalid token");
                            }
                            throw new RuntimeException(e);
                        }

                        sendNoticeRequest(accessToken);
                    } else {
                        if (null != tapMomentListener) {
                            tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, "invalid token or clientId");
                        }
                    }
                }

                @Override
                public void onFail(FlowException exception) {
                    if (null != tapMomentListener) {
                        tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, exception.getMessage());
                    }
                }
            });
    }

    /**
     * Results come back as GET_NOTICE codes carrying the handler's data or its message; the
     * listener is handed to NoticeHandler.getInstance on each call.
     */
    private static void sendNoticeRequest(AccessToken currentAccessToken) {
        NoticeHandler.NoticeListener noticeListener = new NoticeHandler.NoticeListener() {
            @Override
            public void onGetNoticeSuccess(String data) {
                if (null != tapMomentListener) {
                    tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_SUCCESS, data);
                }
            }

            @Override
            public void onGetNoticeFail(String msg) {
                if (null != tapMomentListener) {
                    tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, msg);
                }
            }
        };
        NoticeHandler noticeHandler = NoticeHandler.getInstance(noticeListener);
        noticeHandler.startObserverNotice(clientId, currentAccessToken);
    }

    private static void openTapMoment(Config config) {
        // The common type has no public caller that checks, so the check is made here; the other
        // show types are checked in their public methods.
        checkInit();
        openTapMoment(config, MOMENT_TYPE_COMMON, null);
    }


    private static void openTapMoment(Config config, int type, JSONObject mediaData) {
        openTapMoment(config, type, mediaData, null);
    }

    /**
     * The Bundle goes to showMomentDialog. "data" is always present and is an empty string when
     * there is no media, while "params" is added only when given. clientId comes from the static
     * field, so it is the one from the latest successful init. For example, publish with content
     * "hi" and no images sends the publish-content show type and data {"content":"hi"}.
     */
    private static void openTapMoment(Config config, int type, JSONObject mediaData, JSONObject params) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "moment");
        bundle.putString("client_id", clientId);
        bundle.putInt("orientation", config.orientation);
        bundle.putInt("show_type",type);
        bundle.putString("data", mediaData == null ? "" : mediaData.toString());
        if (params != null) {
            bundle.putString("params", params.toString());
        }
        TapTapMomentPlatform.showMomentDialog(bundle);
    }

    private static void closeMoment() {
        // When the dialog is not showing yet, setMomentShowCallback defers the close until it
        // does; in both branches the BottomSheet is dismissed before the dialog is closed.
        if (TapTapMomentPlatform.isShowing()) {
            BottomSheet.dismissWhenShow();
            TapTapMomentPlatform.closeMomentDialog();
        } else {
            TapTapMomentPlatform.setMomentShowCallback(new Runnable() {
                @Override
                public void run() {
                    BottomSheet.dismissWhenShow();
                    TapTapMomentPlatform.closeMomentDialog();
                }
            });
        }
    }

    private static void closeMoment(String title, String content) {

        title = TextUtils.isEmpty(title) ? Utils.getTranslatedString("dialog_title") : title;
        content = TextUtils.isEmpty(content) ? Utils.getTranslatedString("dialog_content") : content;

        final Alert alertDialog = Alert.newInstance(title, content,
                Utils.getTranslatedString("dialog_confirm"), Utils.getTranslatedString("dialog_cancel"), false, new Alert.ClickStub() {
                    @Override
                    public void onPositive() {
                        super.onPositive();
                        // Confirm broadcasts CLOSE_CONFIRM, which the initSdk receiver turns into
                        // 50100, and then closes; cancel broadcasts CLOSE_CANCEL (50000) and
                        // leaves the dialog open.
                        SimpleLocalBroadcastManager.getInstance().sendBroadcast(TAP_MOMENT_CLOSE_CONFIRM_ACTION);
                        closeMoment();
                    }
                    @Override
                    public void onNegative() {
                        super.onNegative();
                        SimpleLocalBroadcastManager.getInstance().sendBroadcast(TAP_MOMENT_CLOSE_CANCEL_ACTION);
                    }
        });


        // The alert uses the init activity's FragmentManager, either now or when the dialog next
        // shows, so init must have set activityWeakReference before this runs.
        if (TapTapMomentPlatform.isShowing()) {
            alertDialog.show(activityWeakReference.get().getFragmentManager(), Alert.TAG);
        } else {
            TapTapMomentPlatform.setMomentShowCallback(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show(activityWeakReference.get().getFragmentManager(), Alert.TAG);
                }
            });
        }
    }

    /**
     * Images only: the paths go under "image_paths" and the text under "content", each left out
     * when empty. For example, a null array with content "hi" gives {"content":"hi"}.
     */
    public static void publishMoment(Config config, String[] filePath, String content) {
        checkInit();
        JSONArray imagePaths = FilePicker.getFileValidPathArray(filePath, activityWeakReference.get());
        JSONObject data = new JSONObject();
        try {
            if (imagePaths != null && imagePaths.length() > 0) {
                data.put("image_paths", imagePaths);
            }
            if (content != null && content.length() > 0) {
                data.put("content", content);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        openTapMoment(config, MOMENT_TYPE_PUBLISH_CONTENT, data);
    }


    /**
     * Package-private variant that sends the id under "tap_id" instead of "id", using the caller's
     * Config.
     */
    static void openUserMomentById(Config config, String id) {
        Log.d("moment", "openUserMomentById id = " + id);
        checkInit();
        JSONObject data = new JSONObject();
        try {
            data.put("tap_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        openTapMoment(config, MOMENT_TYPE_USER_DOMAIN, null, data);
    }


    public static void fetchNotification() {
        // Has no init check; a null clientId is reported through the callback by getNoticeData
        // instead.
        getNoticeData();
    }

}
