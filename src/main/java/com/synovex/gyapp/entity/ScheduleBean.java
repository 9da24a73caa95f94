/*
 * Holds one schedule entry: the fields from the event file plus a stored row id and the collected
 * and overdue flags. The nine-argument constructor fills the event fields, leaving id at -1 and
 * every flag false; the no-argument constructor leaves everything to the setters. host and
 * introduce have no getters or setters and are set only by that constructor, so they surface only
 * in toString.
 */
package com.synovex.gyapp.entity;

/**
 * 论坛日程，对应表 schedule_list（id, scheduleId, theme, address, date, week, begainTime, endTime,
 * isCollected, isOverdue）。week 为 "周一".."周日"，begainTime/endTime 为 "HH:mm"。
 */
public class ScheduleBean {
    /**
     * -1 until a stored row id is assigned.
     */
    private int id = -1;
    /**
     * The event's own ID, separate from the database row id above.
     */
    private int scheduleId;
    private String theme;
    private String address;
    private String host;
    private String date;
    private String week;
    /**
     * Spelled like the schedule_list column begainTime.
     */
    private String begainTime;
    private String endTime;
    private String introduce;
    private boolean collected = false;
    private boolean overdue = false;
    /**
     * Selection state for deletion; toString leaves it out.
     */
    private boolean toDelete = false;

    public ScheduleBean() {
    }

    /**
     * The event file's columns are ID,Theme,Address,Host,Week,Date,BegainTime,EndTime,Introduce;
     * the import passes Date before Week.
     */
    public ScheduleBean(int scheduleId, String theme, String address, String host, String date,
                        String week, String begainTime, String endTime, String introduce) {
        this.scheduleId = scheduleId;
        this.theme = theme;
        this.address = address;
        this.host = host;
        this.date = date;
        this.week = week;
        this.begainTime = begainTime;
        this.endTime = endTime;
        this.introduce = introduce;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getScheduleId() { return scheduleId; }
    public void setScheduleId(int scheduleId) { this.scheduleId = scheduleId; }
    public String getTheme() { return theme; }
    public void setTheme(String theme) { this.theme = theme; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getWeek() { return week; }
    public void setWeek(String week) { this.week = week; }
    public String getBegainTime() { return begainTime; }
    public void setBegainTime(String begainTime) { this.begainTime = begainTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public boolean isCollected() { return collected; }
    public void setCollected(boolean collected) { this.collected = collected; }
    public boolean isOverdue() { return overdue; }
    public void setOverdue(boolean overdue) { this.overdue = overdue; }
    public boolean isToDelete() { return toDelete; }
    public void setToDelete(boolean toDelete) { this.toDelete = toDelete; }

    @Override
    public String toString() {
        return "ScheduleBean{id=" + id + ", scheduleId=" + scheduleId + ", theme=" + theme
                + ", address=" + address + ", host=" + host + ", date=" + date + ", week=" + week
                + ", begainTime=" + begainTime + ", endTime=" + endTime + ", introduce=" + introduce
                + ", collected=" + collected + ", overdue=" + overdue + "}";
    }
}
