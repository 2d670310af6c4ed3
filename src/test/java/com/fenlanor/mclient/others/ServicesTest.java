/*
 * Exercises the logged-in client helper against the platform's server. Each request goes through
 * call, which passes a listener to a helper method and returns a Result whose success flag and
 * result text the tests check. The notice checks depend on order: fetching the list makes the
 * unread count drop from 3 to 0, and deleting n1 makes the total drop from 3 to 2. Uploads and
 * downloads write into a temporary folder and report to a Download listener that waitFor polls. A
 * push string is handed straight to the helper to check how the call info is parsed.
 */
package com.fenlanor.mclient.others;

import static com.fenlanor.mclient.others.Platform.call;
import static com.fenlanor.mclient.others.Platform.helper;
import static com.fenlanor.mclient.others.Platform.size;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenlanor.mclient.client.ZghlFileListener;
import com.fenlanor.mclient.client.beans.CallUpInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The rule logs in with a fixed number before each test, so every helper call runs inside a
     * session.
     */
    @Rule
    public Platform platform = new Platform().loggedIn("13800138000");
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void adsNoticesAndThirdServices() {
        assertTrue(call(l -> helper().refreshMainData(l)).success);
        assertTrue(call(l -> helper().getRooms(l)).success);
        assertEquals(2, size(call(l -> helper().getAdByBuilding(l))));
        assertEquals(2, size(call(l -> helper().getAdByRoom(l))));
        assertEquals(1, size(call(l -> helper().getUnifiedAd(l))));
        assertEquals(2, size(call(l -> helper().getAdList(l))));
        assertEquals(1, size(call(l -> helper().getPopupAd(l))));
        assertEquals(2, size(call(l -> helper().getThirdServices(l))));

        // The first unread query expects 3. The next getNoticeList also reports 3 in total.
        assertEquals(3, JSON.parseObject(call(l -> helper().getUnreadNotices(1, l)).result).getIntValue("count"));
        assertEquals(3, JSON.parseObject(call(l -> helper().getNoticeList(1, l)).result).getIntValue("total"));
        // This second unread query expects 0 after the list was fetched, so the test relies on the
        // list call marking page 1 as read.
        assertEquals(0, JSON.parseObject(call(l -> helper().getUnreadNotices(1, l)).result).getIntValue("count"));
        assertTrue(call(l -> helper().deleteNotice("n1", l)).success);
        // Deleting n1 leaves 2 of the 3 notices.
        assertEquals(2, JSON.parseObject(call(l -> helper().getNoticeList(1, l)).result).getIntValue("total"));
    }

    @Test
    public void updateCheckSmsFeedbackUploadAndDownload() throws Exception {
        // The update JSON is kept because its apkUrl is reused later for the cancelled download.
        JSONObject update = JSON.parseObject(call(l -> helper().checkUpdate(l)).result);
        assertEquals("1.1", update.getString("versionName"));
        // getRooms runs before sendFreeSms, and the SMS record the server keeps is then expected
        // to carry room_uid ru101.
        assertTrue(call(l -> helper().getRooms(l)).success);
        assertTrue(call(l -> helper().sendFreeSms("13700137000", l)).success);
        assertEquals("ru101", platform.server.getSentSms().get(0).getString("room_uid"));
        assertTrue(call(l -> helper().sendFeedback("门禁反应慢", List.of("upload/p1.jpg"), l)).success);
        // The server records the picture list as indexed form fields, so the first path arrives as
        // pictures[0].
        assertEquals("upload/p1.jpg", platform.server.getFeedback().get(0).getString("pictures[0]"));

        // The token is fetched from "/file/token" with null params and is sent as the token field
        // of the upload.
        String token = JSON.parseObject(call(l -> helper().getPrivateToken("/file/token", null, l)).result).getString("token");
        File photo = folder.newFile("door.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        // The upload URL is built from UrlConfig.getBaseUrl(). Using the result as the assertion
        // message means a failed upload shows the server's reply.
        Platform.Result upload = call(l -> helper().uploadPrivateFile(UrlConfig.getBaseUrl() + "/file/upload", params, photo, l));
        assertTrue(upload.result, upload.success);
        // The URL the upload returns is downloaded back below and compared byte for byte with 1,
        // 2, 3, 4.
        String url = JSON.parseObject(upload.result).getString("url");

        Download download = new Download();
        helper().downloadFile(url, folder.getRoot().getPath(), "copy.jpg", download);
        // waitFor ends on either callback, so an error stops the wait instead of leaving it
        // polling for a file.
        Platform.waitFor(() -> download.file != null || download.error != null);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(download.file.toPath()));

        Download cancelled = new Download();
        helper().downloadFile(update.getString("apkUrl"), folder.getRoot().getPath(), "update.apk", cancelled);
        // cancelDownload is called right after the APK download starts. The listener must then get
        // onError and never onSuccess.
        helper().cancelDownload();
        Platform.waitFor(() -> cancelled.file != null || cancelled.error != null);
        assertNotNull(cancelled.error);
        assertNull(cancelled.file);
    }

    @Test
    public void genericRequestsGoToTheBaseUrl() {
        Map<String, String> page = new HashMap<>();
        page.put("page", "1");
        // The generic GET with page 1 on "/notices" reaches the same notice list, which totals 3
        // before the generic delete.
        assertEquals(3, JSON.parseObject(call(l -> helper().getRequest(page, "/notices", l)).result).getIntValue("total"));
        Map<String, String> content = new HashMap<>();
        content.put("content", "通过通用请求");
        assertTrue(call(l -> helper().postRequest(content, "/feedback", l)).success);
        // Both put and delete are sent with null params.
        assertTrue(call(l -> helper().putRequest(null, "/rooms/default/rua01", l)).success);
        assertTrue(call(l -> helper().deleteRequest(null, "/notices/n2", l)).success);
        // Deleting n2 through deleteRequest drops the total from 3 to 2, which shows the generic
        // calls reach the same server state.
        assertEquals(2, JSON.parseObject(call(l -> helper().getRequest(page, "/notices", l)).result).getIntValue("total"));
    }

    @Test
    public void callUpInfoFromAPushMessage() {
        // The push is a JSON envelope with f, t, c and m fields. The assertions show that
        // getCallUpInfo takes f from the envelope and timestamp, guid and name from m.
        helper().handleCallUpPush("{\"f\":\"door_b1\",\"t\":\"app_u1001\",\"c\":\"callUp\",\"m\":{\"timestamp\":\"1765950000\","
                + "\"sip\":\"8001\",\"url\":\"rtsp://door-b1.local/live\",\"guid\":\"8f2c1a00d4e5b6c7\",\"mySip\":\"9001\",\"comm\":\"1\",\"name\":\"1栋单元门\"}}");
        CallUpInfo info = helper().getCallUpInfo();
        assertEquals("door_b1", info.getF());
        assertEquals("1765950000", info.getTimestamp());
        assertEquals("8f2c1a00d4e5b6c7", info.getGuid());
        assertEquals("1栋单元门", info.getName());
    }

    /**
     * Records only the outcome of a download and ignores progress. The fields are set from the
     * callbacks and read by the waitFor conditions.
     */
    static class Download implements ZghlFileListener {
        File file;
        String error;

        @Override
        public void onProgress(long currentSize, long totalSize) {
        }

        @Override
        public void onSuccess(File file) {
            this.file = file;
        }

        @Override
        public void onError(String msg) {
            error = msg;
        }
    }
}
