package com.norvarel.game.common.provider;

import com.norvarel.framework.core.service.QkServiceDeclare;
import com.norvarel.open.biz.login.service.LoginService;
import com.norvarel.open.qbase.account.BaseLoginRequest;

/**
 * The app's login transport: the base library's HTTP requests, unchanged.
 */
@QkServiceDeclare(
        api = LoginService.class, singleton = true
)
public class LoginProvider extends BaseLoginRequest {
}
