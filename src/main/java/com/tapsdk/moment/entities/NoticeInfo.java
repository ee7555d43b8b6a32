package com.tapsdk.moment.entities;

/**
 * The body of the feed's reminder answer.
 */
public class NoticeInfo {
    public int appNoticeNum;
    public int userNoticeNum;
}
