/*
 * Request and reply body for the version check: a list of MdItem entries plus a time string, each
 * field tagged with a JSONField description.
 */
package com.ralnotor.base.base.md;

import com.ralnotor.network.annotation.JSONField;

import java.util.List;

public class MdDTO {
    public List<MdItem> getParams() {
        return params;
    }

    public String getTime() {
        return time;
    }

    public void setParams(List<MdItem> params) {
        this.params = params;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @JSONField(descreption = "时间")
    private String time;

    @JSONField(descreption = "信息")
    private List<MdItem> params;
}
