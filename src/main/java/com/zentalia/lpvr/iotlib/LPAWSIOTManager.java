/*
 * Wraps one device's connection to a cloud IoT service. A process-wide instance holds the
 * application context, the device's android_id and an account object that hands out access tokens.
 * Each cloud operation first asks the account for a token through TokenCallback, then runs an HTTP
 * request or an MQTT step, and either reports to an IotCloudCallback or only logs. Registering the
 * device connects over MQTT and then subscribes to the device shadow's update and get topics.
 * Update messages drive phone calls, map navigation or page selection, and the shared contacts
 * list feeds the contact lookup, the listener callback and the reported shadow that is published
 * back.
 */
package com.zentalia.lpvr.iotlib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTLocalPreference;
import com.zentalia.lpvr.iotlib.iot.action.MqttHelper;
import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.iotlib.iot.model.PublishBean;
import com.zentalia.lpvr.iotlib.iot.model.SubscribeTopicBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LocationUpload;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.LocationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * AWSIOTManager  <br>
 * 与IOT交互的类，默认使用单例模式
 */
public class LPAWSIOTManager {

    /* 请求token的回调接口 */
    public interface TokenCallback {
        /**
         * Receives the access token; every operation here starts its HTTP request or MQTT
         * registration only from this method.
         */
        void onToken(String token);

        /**
         * Called instead of onToken when no account is signed in. The default-location get and
         * upload turn it into a "not login" failure, while location upload and device registration
         * ignore it.
         */
        void onNotLoggedIn();

        /**
         * Receives the failure of the token request itself. Every caller here prints the stack
         * trace, and the two callback-based calls also forward it to their IotCloudCallback.
         */
        void onError(Exception e);
    }

    /// 所需常量 Function Constants
    private static final String TAG_IOT = "IOT_TAG";

    /* 对象唯一 */
    @SuppressLint("StaticFieldLeak")
    private volatile static LPAWSIOTManager singleton = null;

    /* 当前使用上下文 */
    private final Context context;

    /* 设备ID (android_id) - iot device id */
    private String androidId;

    /* 按名字匹配到的联系人 - Matched contact list */
    private List<ContactBean> contacts = new ArrayList<ContactBean>();

    /* 所属Account管理者 */
    private final LPAWSIOTAccount account;

    /* 订阅接口 */
    private IotSubscribeCallback subscribeCallback;


    /**
     * LPAWSIOTManager Constructor
     * 1. 初始化 IOTLocalPreference、LPAWSIOTAccount
     * 2. 获取设备android_id
     * 3. 账号状态为0时，自动注册设备
     *
     * @param context App 上下文
     */
    private LPAWSIOTManager(@NonNull Context context) {
        // Keeping the application context instead of the caller's lets this long-lived instance
        // hold it without pinning an activity. The preference store and the account below still
        // receive the context as passed in.
        this.context = context.getApplicationContext();
        IOTAccountRequestManager.setDebugMode(false);
        IOTLocalPreference.init(context);
        account = new LPAWSIOTAccount(context, this);
        // androidId must be read before registerDevice below, because registration and both shadow
        // topic names use it as the thing name.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Account state 0 starts a non-forced registration at once, so the first getInstance call
        // can already begin a token request and MQTT connection.
        if (account.getAccountState() == 0) {
            registerDevice(false);
        }
    }


    /**
     * 获取 LPAWSIOTManager 单例对象
     *
     * @param context App上下文
     * @return LPAWSIOTManager 单例对象
     */
    public static LPAWSIOTManager getInstance(@NonNull Context context) {
        // Double-checked locking: the volatile field lets this unlocked check skip the lock once
        // the instance exists, and the second check inside the lock stops two threads from both
        // constructing. Only the first caller's context is used; contexts passed in later are
        // ignored.
        if (singleton == null) {
            synchronized (LPAVSManager.class) {
                if (singleton == null) {
                    singleton = new LPAWSIOTManager(context);
                }
            }
        }
        return singleton;
    }


    /**
     * 获取IOTAccount实例
     *
     * @return LPAWSIOTAccount实例
     */
    public LPAWSIOTAccount getLPAWSIOTAccount() {
        return account;
    }


    /**
     * 设置IOT订阅回调接口,注意及时解绑
     *
     * @param callback 订阅回调接口
     */
    public void setIotSubscribeCallback(IotSubscribeCallback callback) {
        this.subscribeCallback = callback;
    }

    /**
     * IOT获取默认位置
     * 1. 得到AccessToken
     * 2. 请求服务器，结果通过callback回调通知
     */
    public void iotGetDefaultLocation(final String serialNum, @NonNull final IotCloudCallback callback) {
        if (account == null)
            return;
        // An empty or null serial number fails at once with a message, before any token is
        // requested.
        if (TextUtils.isEmpty(serialNum)) {
            callback.onFailure("Incomplete information...");
            return;
        }
        // Failures reach the caller either as a message string or as an exception, depending on
        // the step where they happen.
        account.requestToken(new TokenCallback() {
            @Override
            public void onToken(String token) {
                IOTAccountRequestManager.getDefaultLocation(serialNum, token, new HttpRequestUtils.ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // A body that parses to a ResponseEntity with code "0" is a success, and
                        // any other code fails with the server's message. An empty body, an
                        // unparseable body or an unexpected result type fails with a bare
                        // Exception.
                        if (result != null && result instanceof OkHttpResponseItem) {
                            String body = ((OkHttpResponseItem) result).body;
                            Log.i(TAG_IOT, "LPAWSIOTManager : 获取默认位置成功 : body === " + body);
                            if (!TextUtils.isEmpty(body)) {
                                ResponseEntity responseEntity = GsonCore.fromJson(body, ResponseEntity.class);
                                if (responseEntity != null) {
                                    if (TextUtils.equals("0", responseEntity.getCode()))
                                        callback.onSuccess(responseEntity);
                                    else
                                        callback.onFailure(responseEntity.getMessage());
                                } else {
                                    callback.onFailure(new Exception());
                                }
                            } else {
                                callback.onFailure(new Exception());
                            }
                        } else {
                            callback.onFailure(new Exception());
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void onNotLoggedIn() {
                callback.onFailure("not login");
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                callback.onFailure(e);
            }
        });
    }

    /**
     * IOT上传默认位置
     * 1. 得到AccessToken
     * 2. 请求服务器，结果通过callback回调通知
     */
    public void iotUploadDefaultLocation(@NonNull final DefaultLocationUpload upload, @NonNull final IotCloudCallback callback) {
        if (account == null)
            return;
        account.requestToken(new TokenCallback() {
            @Override
            public void onToken(String token) {
                IOTAccountRequestManager.uploadDefaultLocation(upload, token, new HttpRequestUtils.ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // Same outcome rules as the default-location lookup: only code "0" counts
                        // as success, and the server's message is passed on otherwise.
                        if (result != null && result instanceof OkHttpResponseItem) {
                            String body = ((OkHttpResponseItem) result).body;
                            Log.i(TAG_IOT, "LPAWSIOTManager : 上传默认位置成功 : body === " + body);
                            if (!TextUtils.isEmpty(body)) {
                                ResponseEntity responseEntity = GsonCore.fromJson(body, ResponseEntity.class);
                                if (responseEntity != null) {
                                    if (TextUtils.equals("0", responseEntity.getCode()))
                                        callback.onSuccess(responseEntity);
                                    else
                                        callback.onFailure(responseEntity.getMessage());
                                } else {
                                    callback.onFailure(new Exception());
                                }
                            } else {
                                callback.onFailure(new Exception());
                            }
                        } else {
                            callback.onFailure(new Exception());
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void onNotLoggedIn() {
                callback.onFailure("not login");
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                callback.onFailure(e);
            }
        });
    }


    /**
     * 上传当前位置
     * 1. 得到AccessToken
     * 2. 发送到服务器
     */
    public void iotUploadLocation() {
        if (account == null)
            return;
        account.requestToken(new TokenCallback() {
            @Override
            public void onToken(String token) {
                // Coordinates start at 0, so with no known location the upload still goes out as
                // latitude 0, longitude 0.
                double latitude = 0, longitude = 0;
                Location location = LocationUtil.getLocation();
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
                Log.i(TAG_IOT, "LPAWSIOTManager : 开始上传位置...");
                // Fire-and-forget: the server reply is only logged and failures are only printed,
                // so nothing reports back to the caller.
                IOTAccountRequestManager.uploadLocation(new LocationUpload(latitude, longitude, androidId), token, new HttpRequestUtils.ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (result != null && result instanceof OkHttpResponseItem) {
                            String body = ((OkHttpResponseItem) result).body;
                            Log.i(TAG_IOT, "LPAWSIOTManager : 位置上传结果 : body === " + body);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            // A missing login is ignored: no upload happens and nothing is reported.
            @Override
            public void onNotLoggedIn() {

            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 注册设备
     *
     * @param isForceSync 是否是强制同步
     */
    public void registerDevice(final boolean isForceSync) {
        System.out.println("androidId == " + androidId);
        // isForceSync is passed unchanged to MqttHelper.registerDevice, together with the
        // android_id used as the device id.
        account.requestToken(new TokenCallback() {
            @Override
            public void onToken(String token) {
                MqttHelper.getInstance(context).registerDevice(token, isForceSync, androidId,
                        null, "DEVICE", "SPEAKER", new MqttHelper.OnConnectedListener() {
                            @Override
                            public void onConnected() {
                                // The subscriptions are made only after the listener reports a
                                // connection, and they run again each time it does.
                                Log.i(TAG_IOT, "LPAWSIOTManager : 设备注册成功...");
                                //连接成功后，默认先订阅这两个主题
                                subscribeTopicUpdate();
                                subscribeTopicGet();
                            }
                        });
            }

            @Override
            public void onNotLoggedIn() {

            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * 断开设备连接
     */
    public void disconnect() {
        // Closes the link held by the shared MqttHelper. To resume, registerDevice must run again,
        // since only it subscribes the shadow topics.
        MqttHelper.getInstance(context).disconnect();
    }


    /**
     * 订阅Update主题
     * "$aws/things/{androidId}/shadow/update/accepted"
     */
    public void subscribeTopicUpdate() {
        // Example: with androidId "abc" the topic is "$aws/things/abc/shadow/update/accepted". The
        // same id is also passed as the second argument.
        String updateTopic = String.format("$aws/things/%s/shadow/update/accepted", androidId);
        MqttHelper.getInstance(context).subscribeTopic(updateTopic, androidId, new MqttHelper.OnMessageArrived() {
            @Override
            public void onNewMessage(String message) {
                AvsUtil.printLongLog(TAG_IOT, "LPAWSIOTManager : Update订阅成功 : response === " + message);
                // An empty message is ignored entirely: no action runs and no reply is published.
                if (!TextUtils.isEmpty(message)) {
                    SubscribeTopicBean subscribeTopicBean = GsonCore.fromJson(message, SubscribeTopicBean.class);
                    // contacts is cleared on every message, so the list reported below holds only
                    // this message's matches. It is empty for every card except a Call that
                    // searched by name.
                    contacts.clear();
                    // origin and simpleCard stay "" when parsing fails or desired is missing, and
                    // those empty values are still echoed in the reply.
                    String origin = "";
                    String simpleCard = "";
                    if (subscribeTopicBean != null) {
                        System.out.println("subscribeTopicBean === " + subscribeTopicBean.toString());
                        SubscribeTopicBean.StateBean topicBeanState = subscribeTopicBean.getState();
                        if (topicBeanState != null && topicBeanState.getDesired() != null) {
                            System.out.println("topicBeanState === " + topicBeanState.toString());
                            simpleCard = topicBeanState.getDesired().getSimpleCard();
                            origin = topicBeanState.getDesired().getOrigin();
                            if (!TextUtils.isEmpty(simpleCard)) {
                                switch (simpleCard) {
                                    case "Call":
                                        // A phone number in the shadow is dialled directly; the
                                        // contact name is searched only when no number is given.
                                        if (TextUtils.isEmpty(topicBeanState.getDesired().getContactPhoneNumber())) {
                                            findContactsByName(topicBeanState.getDesired().getContactName());
                                            // Exactly one match is dialled at once. Zero or
                                            // several matches go to the listener so the user can
                                            // choose, and nothing happens if no listener is set.
                                            if (!contacts.isEmpty() && contacts.size() == 1) {
                                                callPhoneNumber(contacts.get(0).getContactPhoneNumber());
                                            } else {
                                                if (subscribeCallback != null) {
                                                    subscribeCallback.onContactsListMessageCome(contacts);
                                                }
                                            }
                                        } else {
                                            callPhoneNumber(topicBeanState.getDesired().getContactPhoneNumber());
                                        }
                                        break;
                                    case "Navigate":
                                        List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList = topicBeanState.getDesired().getPlaceList();
                                        // A null place list does nothing. One place opens
                                        // navigation directly, while several places, or none, are
                                        // wrapped with the navigate value in a NovemberBean for
                                        // the listener.
                                        if (placeList != null) {
                                            if (placeList.size() == 1) {
                                                skipGoogleMap(placeList.get(0).getPlaceId(), topicBeanState.getDesired().getNavigateValue());
                                            } else {
                                                if (subscribeCallback != null) {
                                                    NovemberBean novemberBean = new NovemberBean(
                                                            topicBeanState.getDesired().getNavigateValue(), placeList);
                                                    subscribeCallback.onNovemberListMessageCome(novemberBean);
                                                }
                                            }
                                        }
                                        break;
                                    case "Page":
                                        // Page passes the ordinal number to the listener. Card
                                        // names not listed here take no action but still get a
                                        // reply.
                                        if (subscribeCallback != null) {
                                            subscribeCallback.onSelected(topicBeanState.getDesired().getOrdinalNumber());
                                        }
                                        break;
                                }
                            }
                        }
                    }
                    // Messages whose state begins with desired null, which is exactly how the
                    // reply built below starts, are not answered. That way this handler's own
                    // publish, echoed back on update/accepted, does not set off another publish.
                    if (!message.startsWith("{\"state\":{\"desired\":null,")) {
                        //发布自定义SHADOW
                        PublishBean publishBean = new PublishBean();
                        // The reply clears desired and reports the card, the origin, a fixed
                        // "success" result and the matched contacts.
                        publishBean.getState().setDesired(null);
                        publishBean.getState().getReported().setOrigin(origin);
                        publishBean.getState().getReported().setSimpleCard(simpleCard);
                        publishBean.getState().getReported().setResult("success");
                        publishBean.getState().getReported().getResultObj()
                                .setContactList(contacts);

                        //Gson不输出null字段，手动把"desired":null插入json
                        String json = GsonCore.toJson(publishBean);
                        StringBuilder jsonBuilder = new StringBuilder(json);
                        // Offset 10 is the length of {"state":{, so the text becomes the first
                        // member of the state object. This relies on the serialized PublishBean
                        // starting with exactly that prefix, which also makes the reply match the
                        // check above.
                        jsonBuilder.insert(10, "\"desired\":null,");
                        String resultJson = jsonBuilder.toString();

                        Log.i(TAG_IOT, "publish : " + resultJson);
                        // The reply goes to the shadow update topic, the topic whose accepted
                        // messages this handler listens to.
                        MqttHelper.getInstance(context).publishMessage(String.format("$aws/things/%s/shadow/update", androidId), resultJson);

                    }
                }
            }
        });
    }


    /**
     * 订阅Get主题
     * "$aws/things/{androidId}/shadow/get/accepted"
     */
    public void subscribeTopicGet() {
        // Messages on the get topic are only logged; nothing here acts on them.
        String getTopic = String.format("$aws/things/%s/shadow/get/accepted", androidId);
        MqttHelper.getInstance(context).subscribeTopic(getTopic, androidId, new MqttHelper.OnMessageArrived() {
            @Override
            public void onNewMessage(String message) {
                AvsUtil.printLongLog(TAG_IOT, "LPAWSIOTManager : Get订阅成功 : response === " + message);
            }
        });
    }


    /**
     * 打开谷歌导航
     *
     * @param placeId       目的地ID
     * @param navigateValue 导航类型 Navigate Value
     */
    public void skipGoogleMap(String placeId, String navigateValue) {
        // Uses the stored application context, so starting the map does not depend on any
        // activity.
        LocationUtil.skipGoogleMap(context, placeId, navigateValue);
    }


    /**
     * 按名字在通讯录中查找联系人，找到号码的加入contacts
     *
     * @param name the name to look for
     */
    private void findContactsByName(String name) {
        // An empty name searches nothing and leaves contacts as the caller cleared it.
        if (!TextUtils.isEmpty(name)) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor query = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (query != null) {
                while (query.moveToNext()) {
                    String username = query.getString(query.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    System.out.println("姓名 === " + username);
                    if (!TextUtils.isEmpty(username)) {
                        // Matching is a case-insensitive substring test, so "ann" matches both
                        // "Joanne" and "Ann Lee".
                        if (username.toLowerCase().contains(name.toLowerCase())) {
                            ContactBean contact = new ContactBean();
                            contact.setContactName(username);
                            //查询手机号
                            String id = query.getString(query.getColumnIndex(ContactsContract.Contacts._ID));
                            // The phone query filters on the matched contact's _ID, so only that
                            // contact's numbers are read.
                            Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);
                            // If the phone query returns null, the outer cursor is closed and the
                            // search stops, keeping any contacts already added.
                            if (phones == null) {
                                query.close();
                                return;
                            }
                            while (phones.moveToNext()) {
                                // Dashes and spaces are removed, so "12-34 56" becomes "123456".
                                // The first number still non-empty after that is kept and the loop
                                // breaks, so each contact is added at most once. A contact with no
                                // usable number is never added.
                                String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                        .replace("-", "").replace(" ", "");
                                System.out.println("PhoneNumber === " + phone);
                                if (!TextUtils.isEmpty(phone)) {
                                    contact.setContactPhoneNumber(phone);
                                    this.contacts.add(contact);
                                    break;
                                }
                            }
                            phones.close();
                        }
                    }
                }
                query.close();
            } else {
                // A null contacts cursor shows a toast and leaves contacts empty, so the Call
                // handler then passes an empty list to the listener.
                AvsUtil.showLongToast(context, "Call error...");
            }
        }
    }


    /**
     * call the phone
     *
     * @param phoneNumber PhoneNumber
     */
    public void callPhoneNumber(String phoneNumber) {
        // Without the CALL_PHONE permission the call is skipped silently; nothing requests the
        // permission or reports the skip.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG_IOT, "start call number = " + phoneNumber);
            Intent intent = new Intent(Intent.ACTION_CALL);
            // The tel: URI is built from the number exactly as given, with no further formatting.
            intent.setData(Uri.parse("tel:" + phoneNumber));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 在非Activity中启动Intent时，需要为Intent设置FLag_ACTIVITY_NEW_TASK标识
            context.startActivity(intent);
        }
    }
}
