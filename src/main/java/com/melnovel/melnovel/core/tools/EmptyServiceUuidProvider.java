/*
 * Service UUID provider that always returns an immutable empty list.
 */
package com.melnovel.melnovel.core.tools;

import java.util.Collections;
import java.util.List;

public final class EmptyServiceUuidProvider extends base.ServiceUdid {
    @Override
    public final List getServiceUuids() {
        return Collections.emptyList();
    }
}
