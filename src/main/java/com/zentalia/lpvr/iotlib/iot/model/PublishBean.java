/*
 * Gson model of the shadow update the device reports: state holds a desired value and a reported
 * block with origin, card text, result and a contact list. Nested objects are created up front, so
 * callers fill them through the getters without null checks.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import java.util.List;

/**
 * 功能描述: 发布到 $aws/things/{id}/shadow/update 的 reported 文档
 * 只有 state 一个字段，Gson 输出以 {"state":{ 开头（LPAWSIOTManager 在下标10处插入 "desired":null,）
 */
public class PublishBean {

    /**
     * Adding a field before state would change the JSON prefix that the fixed-offset insertion
     * relies on.
     */
    private StateBean state = new StateBean();

    public StateBean getState() {
        return state;
    }

    public static class StateBean {

        /**
         * Typed as Object so any JSON value can go here; it stays null unless setDesired is
         * called.
         */
        private Object desired;
        private ReportedBean reported = new ReportedBean();

        public void setDesired(Object desired) {
            this.desired = desired;
        }

        public ReportedBean getReported() {
            return reported;
        }

        public static class ReportedBean {

            private String origin;
            private String simpleCard;
            private String result;
            private ResultObjBean resultObj = new ResultObjBean();

            public void setOrigin(String origin) {
                this.origin = origin;
            }

            public void setSimpleCard(String simpleCard) {
                this.simpleCard = simpleCard;
            }

            public void setResult(String result) {
                this.result = result;
            }

            public ResultObjBean getResultObj() {
                return resultObj;
            }

            public static class ResultObjBean {

                private List<ContactBean> contactList;

                public void setContactList(List<ContactBean> contactList) {
                    this.contactList = contactList;
                }
            }
        }
    }
}
