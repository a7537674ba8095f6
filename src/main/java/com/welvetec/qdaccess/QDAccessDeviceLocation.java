/*
 * Plain holder for where a device is, from province and city through project, group, building and
 * unit down to the gate, with no behavior.
 */
package com.welvetec.qdaccess;

public class QDAccessDeviceLocation {
    /**
     * 省份
     */
    public String province;
    /**
     * 城市
     */
    public String city;
    /**
     * 项目（小区）名字
     */
    public String project;
    /**
     * 组团/期
     */
    public String group;
    /**
     * 楼栋
     */
    public String build;
    /**
     * 单元
     */
    public String unit;
    /**
     *  门
     */
    public String gate;
}
