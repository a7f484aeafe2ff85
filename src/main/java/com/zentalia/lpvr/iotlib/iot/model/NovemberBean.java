/*
 * Pairs a navigation value with the candidate places from the shadow's desired state. Fields are
 * set only in the constructor, and the list is kept as passed, not copied.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import java.util.List;

/**
 * 功能描述: Navigate 卡片（导航目的地文本与候选地点列表）
 */
public class NovemberBean {

    private String navigateValue;
    private List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList;

    public NovemberBean(String navigateValue, List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList) {
        this.navigateValue = navigateValue;
        this.placeList = placeList;
    }

    public String getNavigateValue() {
        return navigateValue;
    }

    public List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> getPlaceList() {
        return placeList;
    }
}
