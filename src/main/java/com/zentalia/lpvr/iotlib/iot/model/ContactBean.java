/*
 * Plain holder for one contact's name and phone number; PublishBean carries a list of these in its
 * reported result.
 */
package com.zentalia.lpvr.iotlib.iot.model;

/**
 * 功能描述: 联系人（姓名、手机号）
 */
public class ContactBean {

    private String contactName;
    private String contactPhoneNumber;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }
}
