package com.garvefen.mobipower.bean;

/**
 * What a third-party sign-in brings of the user: the path of the saved head portrait.
 */
public class ThirdLoginUserBean {

    private String userIcon;

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

}
