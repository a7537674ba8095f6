/*
 * Defines the contract between the login screen and its presenter. The View side shows progress,
 * results and stored credentials; the Presenter side handles manual login, auto login and a
 * finished login.
 */
package com.talvifen.doorapp.view.homepage.mvpview;

import android.content.Context;

import com.talvifen.doorapp.domain.User;

public interface LoginContract {

    interface View {

        void showLoginResult(String result);

        void showLoginFrame();

        void loginSuccess();

        void showProgress(String msg);

        void dismissProgress();

        void showUserAccount(String userId, String userPw);

        void setIsHomeShowVersionUpdateDialog(boolean isShowVersionUpdate);

    }

    interface Presenter {
        void doLogin(String strUser, String strPwd);

        void autoLogin(Context context);

        void loginSuccess(User user);
    }
}
