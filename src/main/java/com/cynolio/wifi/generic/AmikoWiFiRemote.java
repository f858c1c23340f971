/*
 * Describes an Amiko A3 receiver as a GenericWifiRemote and finds such receivers on the local
 * network. Both constructors give the superclass the same static JSON definition, which holds the
 * device fields and the command table. Discovery takes the host list from NetworkInitializer on a
 * new background thread and sends one HTTP GET to each host. For each host whose reply starts with
 * "200", it posts a listener callback to the main thread.
 */
package com.cynolio.wifi.generic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cynolio.wifi.NetworkInitializer;
import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.cynolio.wifi.network.HostBean;
import com.cynolio.wifi.xbmc.HttpConnectionUtils;

import java.util.List;

/**
 * Declares no instance fields, so all per-instance state is kept by GenericWifiRemote; this class
 * adds only the device definition and the discovery routine.
 */
public class AmikoWiFiRemote extends GenericWifiRemote {
    /**
     * Builds the remote from the static definition alone, without calling setCtx. jsonData can be
     * named inside super(...) only because it is static, since instance fields cannot be read
     * before the superclass constructor returns.
     */
    public AmikoWiFiRemote() {
        super(jsonData);
    }

    /**
     * Same superclass setup as the no-argument form, followed by a setCtx call with the given
     * context.
     */
    public AmikoWiFiRemote(Context context) {
        super(jsonData);
        // Runs after super(jsonData), so the definition has already been handed over when the
        // context is set.
        setCtx(context);
    }

    /**
     * Returns at once, and results arrive later through discoveryListener as one
     * onWifiRemoteDiscovered call per matching host. No call marks the end of the scan, so with no
     * matching hosts the listener is simply never called.
     */
    @Override
    public void discoverDevices(final Context context, final OnWifiDiscoveryListener discoveryListener) {
        // Bound to the main looper so that listener callbacks run on the UI thread, even though
        // the lookup and probing happen on the worker thread below.
        final Handler handler = new Handler(Looper.getMainLooper());
        // A separate thread keeps the host lookup and the blocking HTTP reads off the caller's
        // thread, which may be the UI thread.
        new Thread() {
            @Override
            public void run() {
                // The host list is fetched once, at the start of the scan, so hosts that appear
                // after this call are not probed in this run.
                final List<HostBean> computersOnNetwork = NetworkInitializer.getComputersOnNetwork();
                // Hosts are probed one after another on this single thread, so a host that is slow
                // to answer delays the probes of every host after it in the list.
                for (final HostBean host : computersOnNetwork) {
                    // The try sits inside the loop so that an exception for one host only skips
                    // that host and the loop goes on with the next. That covers a connection error
                    // or a NullPointerException from startsWith if the read returned null.
                    try {
                        // hosts that answer the group list request with a 200 status are treated as receivers
                        String data = HttpConnectionUtils.readFromUrl("http://" + host.ipAddress + "/GET%20GROUP%20LIST%201");
                        // Only the prefix of the reply is tested. For example, a reply of "200
                        // ..." matches, while "404 ..." or an empty string does not.
                        if (data.startsWith("200")) {
                            // host is a final loop variable, so each posted Runnable keeps the
                            // HostBean of its own iteration rather than a later one.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    discoveryListener.onWifiRemoteDiscovered(host.ipAddress, "80", host.hardwareAddress, "A3 at " + host.ipAddress, RemoteType.AMIKO, "");
                                }
                            });
                        }
                    } catch (Exception e) {

                    }
                }

            }
        }.start();
    }

    /**
     * Has an empty body, so calling it does not interrupt a scan already started; that scan still
     * probes every host in its list.
     */
    @Override
    public void stopDeviceDiscovery() {

    }

    /**
     * Device definition passed to GenericWifiRemote by both constructors: name, brand, model,
     * protocol "http", id "10001", an empty connect_response and a connect_command value. That
     * value is the same string as the id of the ARROW UP entry. Each command has a name, a data
     * string, a method and a ten-character id; the method is "get" in every entry, and CONNECT has
     * empty data. It is a single constant built from string literals, so editing it means keeping
     * the quotes, commas and brackets valid JSON.
     */
    private static final String jsonData = "{\n" +
            "    \"name\": \"Amiko A3\",\n" +
            "    \"brand\": \"Amiko\",\n" +
            "    \"model\": \"A3\",\n" +
            "    \"protocol\": \"http\",\n" +
            "    \"id\": \"10001\",\n" +
            "    \"connect_response\": \"\",\n" +
            "    \"connect_command\": \"d713e5b0b2\",\n" +
            "    \"commands\": [\n" +
            "        {\n" +
            "            \"name\": \"CONNECT\",\n" +
            "            \"data\": \"\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"d41d8cd98f\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWER OFF\",\n" +
            "            \"data\": \"U0hVVERPV04lMjAw\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"2eb18b6361\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWER STANDBY\",\n" +
            "            \"data\": \"U0hVVERPV04lMjAz\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"85c229adfa\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"POWER RESTART\",\n" +
            "            \"data\": \"U0hVVERPV04lMjA1\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"4a1a78d775\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MUTE\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE2NA==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"b873063a14\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"GAME\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDQ4\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"0406cb50f9\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MENU\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDgy\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"4efa68bc81\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"BACK\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDQ=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"ddace4603f\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW UP\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE5\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"d713e5b0b2\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW DOWN\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDIw\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"c840290383\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW LEFT\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDIx\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"de04ecdd7b\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW RIGHT\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDIy\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"fcc21448fe\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"OK\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDY2\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"48f79439a3\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW LEFT X2\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzMg==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"17e8d25289\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"HOME\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDM=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"8b7a17011b\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"ARROW RIGHT X2\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzMw==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"80775f2a22\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"RED\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzNQ==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"b4e492e446\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"GREEN\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzNg==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"10536895ab\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"YELLOW\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzNw==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"a0d4e90fc1\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"BLUE\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzOA==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"431bb9917f\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VOLUME UP\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDI0\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"43a49159f3\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"VOLUME DOWN\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDI1\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"24de9090b3\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"EPG\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE3Mg==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"3c39acea3a\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"INFO\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE2NQ==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"abed446987\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"SEARCH\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzNCA=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"8d2252da90\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 1\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDg=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"af0ff553f8\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 2\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDk=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"8c43b9e2aa\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 3\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEw\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"16ba48c985\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 4\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEx\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"9ff851a8de\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 5\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEy\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"c314bca8b5\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 6\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEz\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"9ad70f1fef\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 7\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE0\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"c5d7472143\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 8\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE1\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"be39a2ea6c\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 9\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE2\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"46c70239e1\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"DIGIT 0\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDc=\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"dc5799abce\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"Rec\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDE3Mw==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"a00783fe10\"\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"F1\",\n" +
            "            \"data\": \"UE9TVCUyMEtFWSUyMDEzMQ==\",\n" +
            "            \"method\": \"get\",\n" +
            "            \"id\": \"1eacadd832\"\n" +
            "        }\n" +
            "    ]\n" +
            "}";

}
