/*
 * PrefsModel subclass holding a single user id, which stays 0 until assigned.
 */
package com.ralrotia.eggplant.session;

import com.ralrotia.eggplant.model.PrefsModel;

public class LoginResult extends PrefsModel {
    private static final long serialVersionUID = 3703058503355959653L;

    public long uid = 0;
}
