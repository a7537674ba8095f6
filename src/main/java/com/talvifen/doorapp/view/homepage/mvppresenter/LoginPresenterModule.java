/*
 * Dagger module that holds one LoginContract.View and provides it, along with a new LoginPresenter
 * wrapping it each time providerPresenter runs.
 */
package com.talvifen.doorapp.view.homepage.mvppresenter;

import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;

import dagger.Module;
import dagger.Provides;

@Module
public class LoginPresenterModule {
    LoginContract.View mView;
    public LoginPresenterModule(LoginContract.View view){
        this.mView = view;
    }
    @Provides
    LoginContract.Presenter providerPresenter(){
        return new LoginPresenter(mView);
    }
    @Provides
    LoginContract.View providerView(){
        return mView;
    }
}
