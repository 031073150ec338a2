package com.pelvotia.replyany.Models;

import java.util.List;

public class HomeGroupM {

    String groupId;
    String userId;
    String groupName;
    String groupImage;
    List<UserGroupContactM> userGroupContactMS;

    public HomeGroupM() {
    }

    /**
     * Every caller passes an empty groupImage and nothing reads it, so it has no getter and is
     * not stored.
     */
    public HomeGroupM(String groupId, String userId, String groupName, String groupImage, List<UserGroupContactM> userGroupContactMS) {
        this.groupId = groupId;
        this.userId = userId;
        this.groupName = groupName;
        this.groupImage = groupImage;
        this.userGroupContactMS = userGroupContactMS;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<UserGroupContactM> getUserGroupContactMS() {
        return userGroupContactMS;
    }
}
