/*
 * Custom action of a Cmd: builds and sends the command's bytes to the device from the parameters.
 */
package actions;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.models.ParmsModel;

public interface CmdSender {
    void send(Device device, ParmsModel parms);
}
