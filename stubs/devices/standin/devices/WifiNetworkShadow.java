/*
 * Stand-in for the phone's routing over a joined Wi-Fi network (the glasses' access point):
 * android.net.Network.openConnection resolves through Android's own libcore, which the JVM doesn't
 * have. Under Robolectric (src/test/resources/robolectric.properties names this shadow) a
 * connection on the network is an ordinary connection of this JVM, which the stand-in setting
 * (the proxy) carries to the glasses' HTTP API on this machine.
 */
package standin.devices;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class WifiNetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
