/*
 * Covers door keys and QR codes for a logged-in user. The first test sets a normal key, opens
 * doors, gets a six-digit temporary password and reads this month's open records. The second shows
 * parseQrCode answering locally once refreshMainData has stored keys, asking the server otherwise,
 * and rejecting codes that do not decode.
 */
package com.fenlanor.mclient.others;

import static com.fenlanor.mclient.others.Platform.call;
import static com.fenlanor.mclient.others.Platform.helper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DoorTest {

    @Rule
    public Platform platform = new Platform().loggedIn("13800138000");

    @Test
    public void keysNormalKeyOpenDoorTempPasswordAndRecords() {
        assertEquals(3, JSON.parseArray(call(l -> helper().getAllKeys(l)).result).size());
        assertTrue(call(l -> helper().editNormalKey("9a3d2b11e5f6c7d8", l)).success);
        assertEquals("9a3d2b11e5f6c7d8", helper().getNormalKey());
        // A key id outside the ones the user holds is refused with 4003.
        assertEquals(4003, call(l -> helper().editNormalKey("6c3287886f9369aa", l)).code);

        assertTrue(call(l -> helper().openDoor("9a3d2b11e5f6c7d8", l)).success);
        Platform.Result refused = call(l -> helper().openDoor("6c3287886f9369aa", l));
        assertFalse(refused.success);
        assertEquals(4003, refused.code);

        // getRooms loads the default room that getTempPasswordForDefRoom works on.
        assertTrue(call(l -> helper().getRooms(l)).success);
        String password = JSON.parseObject(call(l -> helper().getTempPasswordForDefRoom(l)).result).getString("password");
        assertTrue(password.matches("\\d{6}"));
        // Records are requested by month as yyyy-MM, so the current month is used.
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        JSONObject records = JSON.parseObject(call(l -> helper().getOpenDoorRecords(1, 10, month, l)).result);
        assertEquals(1, records.getIntValue("total"));
        assertEquals("阳光花园东门", records.getJSONArray("list").getJSONObject(0).getString("door_name"));
    }

    @Test
    public void qrCodesAreCheckedOfflineThenOnTheServer() {
        Platform.Result server = new Platform.Result();
        // With no local data, parseQrCode returns no_local_data at once and the server's answer
        // arrives later through the listener, hence the wait.
        assertEquals("no_local_data", helper().parseQrCode(Platform.doorQrCode("A1B2C3D4", "7b369ecdd30e597c"), server));
        Platform.waitFor(() -> server.success != null);
        assertTrue(server.success);
        assertEquals("A1B2C3D4", server.result);

        assertTrue(call(l -> helper().refreshMainData(l)).success);
        Platform.Result offline = new Platform.Result();
        // Once refreshMainData has stored the keys, the code is answered offline; the guid is
        // given in upper case yet matches the stored lower-case id.
        assertEquals("A1B2C3D4", helper().parseQrCode(Platform.doorQrCode("A1B2C3D4", "7BDBB6D242EE8FE2"), offline));
        assertEquals(Boolean.TRUE, offline.success);

        Platform.Result unknown = new Platform.Result();
        assertEquals("no_local_data", helper().parseQrCode(Platform.doorQrCode("A1B2C3D4", "6c3287886f9369aa"), unknown));
        Platform.waitFor(() -> unknown.success != null);
        // A guid not among the stored keys still goes to the server, which answers -2.
        assertEquals(-2, unknown.code);

        Platform.Result malformed = new Platform.Result();
        // Codes that do not decode to an order and guid return an empty string with code -1
        // without waiting.
        assertEquals("", helper().parseQrCode("XW:QUJD", malformed));
        assertEquals(-1, malformed.code);
        Platform.Result cut = new Platform.Result();
        assertEquals("", helper().parseQrCode("XW:aGVsb", cut));
        assertEquals(-1, cut.code);
    }
}
