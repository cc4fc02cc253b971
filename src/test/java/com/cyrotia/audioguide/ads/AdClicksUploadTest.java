package com.cyrotia.audioguide.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.health.BackendCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.AdsManager;
import stubs.backend.BackendServer;

/**
 * Ad statistics (jobs, rotating banner or marker ads): what an ad screen recorded is cached and,
 * when the app starts its subsystems, uploaded to /rest/ads/updateAdsClicks; the backend's 200
 * empties the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AdClicksUploadTest {

    @Before
    public void setUp() throws Exception {
        BackendServer.startForTests();
        AGApplication.subsystemsInitialized = false;
    }

    @Test
    public void recordedAdStatisticsAreUploadedAtStart() throws Exception {
        AGApplication app = (AGApplication) RuntimeEnvironment.getApplication();
        // the guest left the details of an ad
        AdsManager.getInstance().recordAdShown("ad-1", true);
        final UserCacheDb cache = UserCacheDb.getInstance(app);
        assertEquals(1, cache.getAdStatistic().size());

        app.initSubsystems();

        BackendCalls.runUntil(() -> cache.getAdStatistic().isEmpty());
        assertTrue(cache.getAdStatistic().toString(), cache.getAdStatistic().isEmpty());
    }
}
