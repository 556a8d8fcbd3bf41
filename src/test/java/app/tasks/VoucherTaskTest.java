package app.tasks;

import static org.junit.Assert.assertEquals;

import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.utils.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import api.StandIn;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class VoucherTaskTest {

    private ContentServer server;

    @Before
    public void startServer() {
        server = StandIn.start();
        // Unlike NetworkSyncTaskTest, the task is given no server address, so the server is also
        // pointed at through StandIn.pointAt.
        StandIn.pointAt(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void unknownVoucherIsKeptAsNoneInTheUserStore() throws Exception {
        final List<String> events = new ArrayList<>();
        VoucherTask task = new VoucherTask();
        task.setListener(new VoucherTask.VoucherListener() {
            @Override
            public void onUserVoucher(JSONObject voucherJson) {
                events.add("voucher user");
            }

            @Override
            public void onVoucherError(JSONObject errorJson) {
                events.add("error");
            }

            @Override
            public void onVoucherCode(String code) {
                events.add("code " + code);
            }
        });

        task.executeOnExecutor(TEBApplication.getInstance().getThreadPool(), "GetInfoVoucherCode", "NO-SUCH-CODE");
        StandIn.waitFor(() -> !events.isEmpty());

        // Comparing the whole list proves that there was exactly one callback, so neither
        // onUserVoucher nor onVoucherError ran.
        assertEquals(Arrays.asList("code none"), events);
        // Both the voucher and its batch are overwritten with the same NO_VOUCHER marker.
        assertEquals(VoucherTask.NO_VOUCHER, AppPreferences.getService().getString("SUBSCRIPTION_VOUCHER"));
        assertEquals(VoucherTask.NO_VOUCHER, AppPreferences.getService().getString("SUBSCRIPTION_VOUCHER_BATCH"));
    }
}
