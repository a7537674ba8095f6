/*
 * Builds the login screen's dependency graph. Its Builder must be given a LoginPresenterModule
 * before build(). The constructor then turns that module into a presenter provider, and uses the
 * provider to create a members injector for LoginActivity. inject() hands each activity to that
 * injector.
 */
package com.talvifen.doorapp.view.homepage.mvpview;

import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.homepage.LoginActivity_MembersInjector;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenterModule;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenterModule_ProviderPresenterFactory;

import dagger.MembersInjector;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerLoginComponent implements LoginComponent {
  private Provider<LoginContract.Presenter> providerPresenterProvider;

  private MembersInjector<LoginActivity> loginActivityMembersInjector;

  private DaggerLoginComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The provider is created first because the members injector is built from it; swapping the two
   * steps would pass a null provider to the injector.
   */
  private void initialize(final Builder builder) {

    this.providerPresenterProvider =
        LoginPresenterModule_ProviderPresenterFactory.create(builder.loginPresenterModule);

    this.loginActivityMembersInjector =
        LoginActivity_MembersInjector.create(providerPresenterProvider);
  }

  @Override
  public void inject(LoginActivity activity) {
    loginActivityMembersInjector.injectMembers(activity);
  }

  public static final class Builder {
    private LoginPresenterModule loginPresenterModule;

    private Builder() {}

    public LoginComponent build() {
      // build() fails at once with IllegalStateException when no module was set, so the presenter
      // factory is never created from a null module.
      if (loginPresenterModule == null) {
        throw new IllegalStateException(
            LoginPresenterModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerLoginComponent(this);
    }

    public Builder loginPresenterModule(LoginPresenterModule loginPresenterModule) {
      // A null module is rejected here, at the setter, rather than later in build().
      this.loginPresenterModule = Preconditions.checkNotNull(loginPresenterModule);
      return this;
    }
  }
}
