package com.zentalia.lpvr.iotlib.iot.model.callback;

import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.utils.NotProguard;

import java.util.List;

/**
 * Methods receive the already-built contact list, bean or raw selected content.
 */
@NotProguard
public interface IotSubscribeCallback {

    void onContactsListMessageCome(List<ContactBean> contactBeans);

    /**
     * Receives a "Navigate" card (NovemberBean) whose place list does not hold exactly one place;
     * a single place opens the map directly instead.
     */
    void onNovemberListMessageCome(NovemberBean novemberBean);

    void onSelected(String content);
}
