/*
 * Contract for running an ExecuteClosure under a given account. runAs passes on whatever the
 * closure throws, while runAsNoException declares no checked exception.
 */
package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteClosure;

/**
 * Runs a closure as the given account; a null account keeps the current context.
 */
public interface RunAsService {

    void runAs(ExecuteClosure closure, @N AccountInfo accountInfo) throws Exception;

    void runAsNoException(ExecuteClosure closure, @N AccountInfo accountInfo);
}
