/*
 * Lets an authentication object expose and replace the account it stands for, held as an
 * AccountInfo.
 */
package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.model.AccountInfo;

/**
 * An authentication that carries the account (user and tenant) it was made for.
 */
public interface AccountInfoSupport {

    AccountInfo getAccountInfo();

    void setAccountInfo(AccountInfo accountInfo);
}
