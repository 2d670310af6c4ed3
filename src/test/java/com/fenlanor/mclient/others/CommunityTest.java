/*
 * Exercises the community, room, key-application, face and room-authorization calls of
 * ZghlMClientHelper against the Platform rule's server, with each test starting logged in. Each
 * request goes through Platform.call, which blocks until the listener reports success or failure.
 * The expected counts and fields come from the server's data, and some calls change that data, so
 * later calls in a test see the effect of earlier ones.
 */
package com.fenlanor.mclient.others;

import static com.fenlanor.mclient.others.Platform.call;
import static com.fenlanor.mclient.others.Platform.helper;
import static com.fenlanor.mclient.others.Platform.size;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenlanor.mclient.client.beans.AllRooms;
import com.fenlanor.mclient.client.utils.NetDataFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    /**
     * loggedIn makes the rule log this phone in with the SMS code right after starting the server.
     */
    @Rule
    public Platform platform = new Platform().loggedIn("13800138000");

    @Test
    public void browseCommunitiesBuildingsAndRoomsThenDeleteARoom() {
        // size asserts success and counts the JSON array that the call returned.
        assertEquals(2, size(call(l -> helper().getCommunities(l))));
        assertEquals(1, size(call(l -> helper().getCommunitiesByRegion("330200", l))));
        assertEquals(2, size(call(l -> helper().getBuildings("p1", l))));
        assertEquals(2, size(call(l -> helper().getRoomsByBuilding("b1", l))));
        assertEquals(3, size(call(l -> helper().getCountryCode(l))));
        assertEquals(1, JSON.parseObject(call(l -> helper().searchCommunity("花园", 1, l)).result).getIntValue("total"));
        assertEquals("翠湖苑", JSON.parseObject(call(l -> helper().searchCommunityByRoom("rua01", l)).result).getString("project_name"));

        // Loads the rooms first; afterwards getDefRoomTransferPhone reports the number that
        // updateTransferPhone set.
        assertTrue(call(l -> helper().getRooms(l)).success);
        assertTrue(call(l -> helper().updateTransferPhone("13700137000", l)).success);
        assertEquals("13700137000", helper().getDefRoomTransferPhone());
        assertTrue(call(l -> helper().setRoomAlarm("[{\"uid\":\"ru101\",\"ur_dnd\":\"Y\"}]", l)).success);
        // After deleting the room with uid rua01, reloading shows one room left, still carrying
        // the do-not-disturb flag set just before.
        assertTrue(call(l -> helper().deleteRoom("rua01", l)).success);
        AllRooms rooms = NetDataFormat.getDataByT(AllRooms.class, call(l -> helper().getRooms(l)).result);
        assertEquals(1, rooms.getData().size());
        assertEquals("Y", rooms.getData().get(0).getUr_dnd());
    }

    @Test
    public void keyApplicationsAndTheirRecordsByPage() {
        assertTrue(call(l -> helper().applyKeys("1", "330100199001010011", "p1", "b1", "r102", "张三", "1", "新住户",
                List.of("id_a.jpg", "id_b.jpg"), l)).success);
        assertTrue(call(l -> helper().applyVisitorKey("p2", "b3", "ra01", "3", null, l)).success);
        // This visitor key request differs in building, room and last argument, and it is refused.
        assertFalse(call(l -> helper().applyVisitorKey("p2", "b1", "r101", "3", "", l)).success);

        JSONObject first = JSON.parseObject(call(l -> helper().getKeyRecords(1, l)).result);
        // The two accepted applications make two records, and page 2 is empty.
        assertEquals(2, first.getIntValue("total"));
        JSONObject newest = first.getJSONArray("list").getJSONObject(0);
        assertEquals("2", newest.getString("record_type"));
        assertEquals("张三", newest.getString("user_realname"));
        assertEquals(0, JSON.parseObject(call(l -> helper().getKeyRecords(2, l)).result).getJSONArray("list").size());
    }

    @Test
    public void facesKeepHasFaceAndFaceNum() {
        // The returned guid is needed to delete the face later; hasFace and getFaceNum reflect the
        // registration at once.
        String guid = JSON.parseObject(call(l -> helper().registerFace("face/u1001.jpg", l)).result).getString("guid");
        assertTrue(helper().hasFace());
        assertEquals(1, helper().getFaceNum());
        assertTrue(call(l -> helper().registerFamilyFace("ru101", "face/family.jpg", l)).success);
        assertEquals(2, size(call(l -> helper().getFaceInfo(l))));

        assertTrue(call(l -> helper().deleteFace(guid, l)).success);
        assertFalse(helper().hasFace());
        assertEquals(0, helper().getFaceNum());
        // Asking for three upload tokens yields three keys.
        assertEquals(3, JSON.parseObject(call(l -> helper().getQiniuToken(3, l)).result).getJSONArray("keys").size());
        assertTrue(call(l -> helper().getFaceQiniuToken(l)).success);
    }

    @Test
    public void roomAuthorizationsAreAddedEditedCheckedAndDeleted() {
        assertEquals(1, size(call(l -> helper().getOauthRoomList(l))));
        Map<String, String> map = new HashMap<>();
        map.put("uid", "ru101");
        map.put("phone", "13700137000");
        map.put("name", "王五");
        // addOauth returns the new authorization's uid, which the edit and delete calls need.
        String uid = JSON.parseObject(call(l -> helper().addOauth(map, l)).result).getString("uid");
        assertTrue(JSON.parseObject(call(l -> helper().checkOauth("13700137000", l)).result).getBooleanValue("authorized"));

        Map<String, String> edit = new HashMap<>();
        edit.put("name", "王六");
        assertEquals("王六", JSON.parseObject(call(l -> helper().editOauth(uid, edit, l)).result).getString("name"));
        assertTrue(call(l -> helper().deleteOauth(uid, l)).success);
        assertFalse(JSON.parseObject(call(l -> helper().checkOauth("13700137000", l)).result).getBooleanValue("authorized"));

        // The same map pointed at room rua01 is refused with code 4003.
        map.put("uid", "rua01");
        assertEquals(4003, call(l -> helper().addOauth(map, l)).code);
    }
}
