package win.karatel.vanishgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends BridgeTest {
    @Test
    public void startOpensBridgeWithBothPlugins() throws Exception {
        Bridge bridge = app.get().getBridge();
        assertNotNull(bridge.getPlugin("VgSignal"));
        assertNotNull(bridge.getPlugin("VgPush"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // Sent through the same androidBridge message path the web layer uses; any handle above
        // zero passes.
        JSONObject open = call("VgSignal", "open", new JSONObject());
        assertTrue(open.getJSONObject("data").getInt("handle") > 0);
    }
}
