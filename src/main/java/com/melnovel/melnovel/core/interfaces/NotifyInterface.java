/*
 * A listener of Notify: it names the kind of notification it wants and receives each message of
 * that kind.
 */
package com.melnovel.melnovel.core.interfaces;

import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.NotifyResp;

public interface NotifyInterface {
    NotifyType getType();

    void message(NotifyResp resp);
}
