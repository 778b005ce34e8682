package com.ralrotia.eggplant.room.gift2;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.openRoom;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// RGIFT-22: the coins it takes to go on the mic come from the server once and are kept while valid.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LivePriceQueryTest {

    @Test
    public void priceIsFetchedOnceThenServedFromCache() throws Exception {
        pointAtBackend();
        long roomId = openRoom(newAccount("红娘", 1, "北京", "北京"));
        LivePriceQuery query = new LivePriceQuery(roomId);
        List<Integer> prices = new ArrayList<>();
        query.fetchAmount(prices::add);
        assertTrue(prices.isEmpty());
        waitFor(() -> prices.size() == 1);
        // kept: the answer comes at once, without the server
        query.fetchAmount(prices::add);
        assertEquals(Arrays.asList(20, 20), prices);
        query.clearPrice();
        query.fetchAmount(prices::add);
        assertEquals(2, prices.size());
        waitFor(() -> prices.size() == 3);
    }

    @Test
    public void unknownRoomFallsBackToTheDefault() throws Exception {
        pointAtBackend();
        LivePriceQuery query = new LivePriceQuery(424242);
        List<Integer> prices = new ArrayList<>();
        query.fetchAmount(prices::add);
        waitFor(() -> prices.size() == 1);
        assertEquals(Arrays.asList(20), prices);
        // nothing was kept, so the next ask goes to the server again
        query.fetchAmount(prices::add);
        assertEquals(1, prices.size());
        waitFor(() -> prices.size() == 2);
    }
}
