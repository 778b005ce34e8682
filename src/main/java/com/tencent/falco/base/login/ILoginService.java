package com.tencent.falco.base.login;

import com.tencent.falco.base.IService;

/**
 * Login of the app's user; listeners hear each login's outcome.
 */
public interface ILoginService extends IService {
    void addLoginListener(LoginCallback callback);
}
