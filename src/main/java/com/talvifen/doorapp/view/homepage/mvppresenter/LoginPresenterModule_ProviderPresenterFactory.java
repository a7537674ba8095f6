/*
 * Dagger factory that supplies a LoginContract.Presenter by calling
 * LoginPresenterModule.providerPresenter on each get and rejecting a null result.
 */
package com.talvifen.doorapp.view.homepage.mvppresenter;

import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class LoginPresenterModule_ProviderPresenterFactory implements Factory<LoginContract.Presenter> {
  private final LoginPresenterModule module;

  public LoginPresenterModule_ProviderPresenterFactory(LoginPresenterModule module) {
    this.module = module;
  }

  @Override
  public LoginContract.Presenter get() {
    // Each get builds a new presenter; a null from the module makes checkNotNull throw with this
    // message.
    return Preconditions.checkNotNull(module.providerPresenter(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LoginContract.Presenter> create(LoginPresenterModule module) {
    return new LoginPresenterModule_ProviderPresenterFactory(module);
  }

  /**
   * Proxies {@link LoginPresenterModule#providerPresenter()}.
   */
  public static LoginContract.Presenter proxyProviderPresenter(LoginPresenterModule instance) {
    // Calls the module directly, without the null check that get performs.
    return instance.providerPresenter();
  }
}
