/* Stand-in for Tencent QQ connect's IUiListener: the outcome of a login, user-info or share call. */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
