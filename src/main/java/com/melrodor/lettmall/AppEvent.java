/*
 * Event object posted on EventBus; when it arrives, Main1Activity keeps its returnUrl.
 */
package com.melrodor.lettmall;

/**
 * EventBus 事件
 */
public class AppEvent {

    public static class Finish {
        public String returnUrl;

        public Finish(String returnUrl) {
            this.returnUrl = returnUrl;
        }
    }
}
