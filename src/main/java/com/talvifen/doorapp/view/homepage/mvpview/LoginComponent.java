/*
 * Declares the dependency-injection component for the login screen, backed by
 * LoginPresenterModule, with one injection point for LoginActivity.
 */
package com.talvifen.doorapp.view.homepage.mvpview;

import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenterModule;

import dagger.Component;

@Component(modules = LoginPresenterModule.class)
public interface LoginComponent {

        void inject(LoginActivity activity);

}
