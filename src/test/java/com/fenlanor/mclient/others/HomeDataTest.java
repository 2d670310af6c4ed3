/*
 * Checks the state ZghlMClientHelper keeps after refreshMainData and getRooms: the default room's
 * name, ids and role, face config, normal key and lock, all key ids, phone, coupon count, MQTT
 * topics, and the project and building ids in SpUtil. Deleting the default room and refreshing
 * clears that state, and choosing another default room then reloading switches it.
 */
package com.fenlanor.mclient.others;

import static com.fenlanor.mclient.others.Platform.call;
import static com.fenlanor.mclient.others.Platform.helper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlanor.mclient.client.beans.AllRooms;
import com.fenlanor.mclient.client.utils.NetDataFormat;
import com.fenlanor.mclient.utils.SpUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeDataTest {

    @Rule
    public Platform platform = new Platform().loggedIn("13800138000");

    @Test
    public void mainDataKeepsTheDefaultRoomKeysAndTopics() {
        Platform.Result main = call(l -> helper().refreshMainData(l));
        assertTrue(main.result, main.success);
        // refreshMainData reports the normal lock's name as a JSON string, quotes included.
        assertEquals("\"1栋单元门\"", main.result);

        assertEquals("阳光花园-1栋-101", helper().getDefRoomName());
        assertEquals("r101", helper().getDefRoomIdOrUid());
        assertTrue(helper().isDefRoomIdentityOwner());
        assertEquals(5001L, helper().getDefRoomTuyaHomeId());
        assertEquals("free", helper().getFaceConfig().getCharge_mode());
        assertEquals("8f2c1a00d4e5b6c7", helper().getNormalKey());
        assertEquals("1栋单元门", helper().getNormalLockKey());
        // All key ids are kept as a JSON array string under acs_id_all.
        assertEquals(List.of("8f2c1a00d4e5b6c7", "9a3d2b11e5f6c7d8", "7b4e3c22f6a7d8e9"),
                NetDataFormat.getDataByTArray((String) SpUtil.get("acs_id_all", ""), String.class));
        assertEquals("057188880000", helper().getFreshLocalPhone());
        assertEquals(2, helper().getFreshCouponCount());
        assertEquals(List.of("zghl_app/u1001", "zghl_project/pu1", "zghl_project/pu2"), helper().getMqttTopics());

        assertTrue(helper().isDefRoomAccredit());
        // Removing ru101, the default room, and refreshing leaves no default room, no face config,
        // and empty project and building ids.
        assertTrue(call(l -> helper().deleteRoom("ru101", l)).success);
        assertTrue(call(l -> helper().refreshMainData(l)).success);
        assertFalse(helper().hasDefRoom());
        assertFalse(helper().isDefRoomAccredit());
        assertNull(helper().getFaceConfig());
        assertEquals("", SpUtil.get("def_room_project_id", ""));
        assertEquals("", SpUtil.get("def_room_building_uid", ""));
    }

    @Test
    public void roomsKeepTheDefaultRoomAndItCanBeChanged() {
        Platform.Result rooms = call(l -> helper().getRooms(l));
        assertTrue(rooms.result, rooms.success);
        assertEquals(2, NetDataFormat.getDataByT(AllRooms.class, rooms.result).getData().size());
        // getRooms alone sets the default room and stores its project and building ids.
        assertEquals("ru101", helper().getDefRoomUid());
        assertEquals("p1", SpUtil.get("def_room_project_id", ""));
        assertEquals("b1", SpUtil.get("def_room_building_uid", ""));

        // setDefRoom changes the default on the server; the helper shows the new name and role
        // after getRooms reloads.
        assertTrue(call(l -> helper().setDefRoom("rua01", l)).success);
        assertTrue(call(l -> helper().getRooms(l)).success);
        assertEquals("翠湖苑-A座-A01", helper().getDefRoomName());
        assertTrue(!helper().isDefRoomIdentityOwner());
    }
}
