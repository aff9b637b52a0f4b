/*
 * Parses one full ad JSON, AD, into LearningsData and checks each getter. It then removes keys to
 * find which ones are optional and which make the constructor throw JSONException. valid_duration
 * is given in seconds and read back in milliseconds, and bids default to 0. A missing creative
 * type reads as SINGLE_PIC, an unrecognised one as UNKNOWN, and a missing ui_info gives null.
 */
package com.minovex.learnings.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LearningsDataTest {
    private static final String AD = "{\"ad_id\":\"ad1\",\"click_link\":\"https://example.com/c\","
            + "\"valid_duration\":600,\"bids\":1.5,\"imp_track_urls\":[\"i1\",\"i2\"],"
            + "\"click_track_urls\":[\"c1\"],\"creative\":{\"creative_id\":\"cr1\","
            + "\"image_url\":\"https://example.com/a.png\",\"width\":320,\"height\":50,\"type\":\"SINGLE_PIC\","
            + "\"ui_info\":{\"app_name\":\"Game\",\"app_description\":\"Play\",\"avatar\":\"a.png\",\"btn_name\":\"Install\"}}}";

    @Test
    public void parsesAnAdWithItsCreativeAndUiInfo() throws Exception {
        LearningsData data = new LearningsData(new JSONObject(AD));
        assertEquals("ad1", data.getAdId());
        assertEquals("https://example.com/c", data.getClickLink());
        // valid_duration 600 seconds is read back as 600_000 milliseconds.
        assertEquals(600_000L, data.getValidDuration());
        assertEquals(1.5, data.getBids(), 0);
        assertEquals(Arrays.asList("i1", "i2"), data.getImpTrackUrls());
        assertEquals(Arrays.asList("c1"), data.getClickTrackUrls());
        assertEquals("cr1", data.getCid());
        assertEquals("https://example.com/a.png", data.getImageUrl());
        assertEquals(320, data.getWidth());
        assertEquals(50, data.getHeight());
        assertEquals(CreativeType.SINGLE_PIC, data.getCtype());
        UiInfoData ui = data.getUiInfo();
        assertEquals(Arrays.asList("Game", "Play", "a.png", "Install"),
                Arrays.asList(ui.getAppName(), ui.getAppDescription(), ui.getAvatar(), ui.getBtnName()));
    }

    @Test
    public void optionalKeysDefaultAndTheCreativeTypeMaps() throws Exception {
        JSONObject json = new JSONObject(AD);
        json.remove("valid_duration");
        json.remove("bids");
        json.getJSONObject("creative").remove("type");
        json.getJSONObject("creative").remove("ui_info");
        LearningsData data = new LearningsData(json);
        // Without valid_duration the default is two hours: 2 × 60 × 60 × 1000 = 7,200,000 ms.
        assertEquals(2 * 60 * 60 * 1000L, data.getValidDuration());
        assertEquals(0, data.getBids(), 0);
        // A missing type counts as SINGLE_PIC, not UNKNOWN.
        assertEquals(CreativeType.SINGLE_PIC, data.getCtype());
        assertNull(data.getUiInfo());

        json.getJSONObject("creative").put("type", "VIDEO");
        // An unrecognised type name such as VIDEO maps to UNKNOWN instead of failing the parse.
        assertEquals(CreativeType.UNKNOWN, new LearningsData(json).getCtype());
    }

    @Test
    public void eachRequiredKeyIsRequired() throws Exception {
        // Each key is removed from a fresh copy of AD, so only one key is missing at a time.
        for (String key : Arrays.asList("click_link", "imp_track_urls", "click_track_urls", "creative")) {
            JSONObject json = new JSONObject(AD);
            json.remove(key);
            try {
                new LearningsData(json);
                fail(key + " should be required");
            } catch (JSONException expected) {
            }
        }
    }
}
