/*
 * Gson model for shadow documents received on the accepted topic. Only state.desired is mapped,
 * with fields for card text, origin, contact, navigation and an ordinal, plus a list of places
 * carrying only an id. All fields are filled by Gson and exposed through getters, and the toString
 * methods print the whole tree for logging.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import java.util.List;

/**
 * 功能描述: $aws/things/{id}/shadow/update/accepted 收到的 shadow 文档（只解析 desired 部分）
 */
public class SubscribeTopicBean {

    /**
     * Null when the incoming document has no state object, so callers check it and desired before
     * reading further.
     */
    private StateBean state;

    public StateBean getState() {
        return state;
    }

    @Override
    public String toString() {
        return "SubscribeTopicBean{state=" + state + "}";
    }

    public static class StateBean {

        private DesiredBean desired;

        public DesiredBean getDesired() {
            return desired;
        }

        @Override
        public String toString() {
            return "StateBean{desired=" + desired + "}";
        }

        public static class DesiredBean {

            private String simpleCard;
            private String origin;
            private String contactName;
            private String contactPhoneNumber;
            /**
             * NovemberBean reuses this list type for its candidate places.
             */
            private List<PlaceListBean> placeList;
            private String navigateValue;
            private String ordinalNumber;

            public String getSimpleCard() {
                return simpleCard;
            }

            public String getOrigin() {
                return origin;
            }

            public String getContactName() {
                return contactName;
            }

            public String getContactPhoneNumber() {
                return contactPhoneNumber;
            }

            public List<PlaceListBean> getPlaceList() {
                return placeList;
            }

            public String getNavigateValue() {
                return navigateValue;
            }

            public String getOrdinalNumber() {
                return ordinalNumber;
            }

            @Override
            public String toString() {
                // The place list prints through PlaceListBean.toString, so each place shows as its
                // id.
                return "DesiredBean{simpleCard=" + simpleCard + ", origin=" + origin + ", contactName=" + contactName
                        + ", contactPhoneNumber=" + contactPhoneNumber + ", placeList=" + placeList
                        + ", navigateValue=" + navigateValue + ", ordinalNumber=" + ordinalNumber + "}";
            }

            public static class PlaceListBean {

                /**
                 * The only field mapped from each place entry; Gson ignores any other keys in that
                 * JSON object.
                 */
                private String placeId;

                public String getPlaceId() {
                    return placeId;
                }

                @Override
                public String toString() {
                    return "PlaceListBean{placeId=" + placeId + "}";
                }
            }
        }
    }
}
