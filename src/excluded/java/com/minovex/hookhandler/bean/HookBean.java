/*
 * Holds the three intercept lists that Gson fills from a JSON config, one list per JSON key.
 * CrashProtection.init reads each list and hands it to its own handler class. A key missing from
 * the JSON leaves its field null, and init treats a null list the same as an empty one and skips
 * that hook.
 */
package com.minovex.hookhandler.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HookBean {
    /**
     * Config files match these JSON keys, not the field names, so a field can be renamed safely
     * but changing an annotation value breaks existing files.
     */
    @SerializedName("activityThreadHandler")
    private List<InterceptBean> activityThreadHandlerIntercepts;
    @SerializedName("choreographerHandler")
    private List<InterceptBean> choreographerHandlerIntercepts;
    @SerializedName("viewAttachInfoHandler")
    private List<InterceptBean> viewAttachInfoIntercepts;

    public List<InterceptBean> getActivityThreadHandlerIntercepts() {
        return activityThreadHandlerIntercepts;
    }

    public List<InterceptBean> getChoreographerHandlerIntercepts() {
        return choreographerHandlerIntercepts;
    }

    public List<InterceptBean> getViewAttachInfoIntercepts() {
        return viewAttachInfoIntercepts;
    }

    public void setActivityThreadHandlerIntercepts(List<InterceptBean> activityThreadHandlerIntercepts) {
        this.activityThreadHandlerIntercepts = activityThreadHandlerIntercepts;
    }

    public void setChoreographerHandlerIntercepts(List<InterceptBean> choreographerHandlerIntercepts) {
        this.choreographerHandlerIntercepts = choreographerHandlerIntercepts;
    }

    public void setViewAttachInfoIntercepts(List<InterceptBean> viewAttachInfoIntercepts) {
        this.viewAttachInfoIntercepts = viewAttachInfoIntercepts;
    }
}
