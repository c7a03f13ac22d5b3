package com.zenlavex.lib.kepler;

import com.zenlavex.kepler.StandIn;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.dao.KeplerInfoDao;
import com.zenlavex.lib.kepler.model.Search;
import com.zenlavex.lib.kepler.model.SearchDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J8, library part: the cloud search and the LAN search find the devices not stored yet. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final String STORED = "4000303332353133";
    private static final String NEW = "4000303332353144";
    private Rig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = Rig.start("--device", STORED + ":Kitchen:2:0:80", "--device", NEW + ":Garage:3:0:70",
                "--push-seconds", "29");
        mRig.store(STORED);
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void cloudSearchBindsLogsInAndQueriesTheNewDevice() throws Exception {
        mRig.login();
        final List<KeplerInfo> found = new ArrayList<>();
        final int[] error = {Integer.MIN_VALUE};
        Search search = Search.getInstance(mRig.context);
        search.setOnSearchListener((keplerInfos, errorCode) -> {
            if (keplerInfos != null) {
                found.addAll(keplerInfos);
            }
            error[0] = errorCode;
        });

        search.search();

        Rig.await("search finished", () -> error[0] != Integer.MIN_VALUE, 30000);
        assertEquals(0, error[0]);
        assertEquals(1, found.size());
        assertEquals(NEW, found.get(0).getUid());
        assertEquals("Garage", found.get(0).getName());
        assertEquals("rk db cl qd db cl di", Rig.commands());
        assertStored(NEW, "Garage");
    }

    /** Off Wi-Fi the cloud search ends at once with -13. */
    @Test
    public void cloudSearchOffWifiEndsWithMinus13() {
        StandIn.onMobileData(mRig.context);
        final int[] error = {Integer.MIN_VALUE};
        Search search = Search.getInstance(mRig.context);
        search.setOnSearchListener((keplerInfos, errorCode) -> error[0] = errorCode);

        search.search();

        assertEquals(-13, error[0]);
        assertFalse(search.isSearching());
    }

    @Test
    public void lanSearchLogsInTheNewDevice() throws Exception {
        final List<List<KeplerInfo>> results = new ArrayList<>();
        SearchDevice searchDevice = SearchDevice.getInstance(mRig.context);
        searchDevice.setSearchListener(results::add);

        searchDevice.startSearch();

        Rig.await("LAN search finished", () -> !results.isEmpty(), 45000);
        List<KeplerInfo> found = results.get(0);
        assertEquals(1, found.size());
        assertEquals(NEW, found.get(0).getUid());
        assertTrue(Rig.commands(), Rig.commands().matches("(qa )+rk db cl"));
        assertStored(NEW, "Garage");
    }

    private void assertStored(String uid, String name) throws Exception {
        KeplerInfo stored = new KeplerInfoDao(mRig.context).selKeplerInfo(uid);
        assertEquals(name, stored.getName());
        assertEquals("KEP-GC01", stored.getModel());
        assertEquals(StandIn.device(uid).getString("password"), stored.getPassword());
    }
}
