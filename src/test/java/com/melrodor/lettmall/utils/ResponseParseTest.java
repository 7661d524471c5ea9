package com.melrodor.lettmall.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParseTest {

    @Test
    public void readsAPayRequestAsTapBuyDoes() {
        ExtendMap<String, Object> request = ResponseParse.parseMapData(
                "{\"result\":{\"pay_type\":\"1\",\"return_url\":\"http://localhost/order/9\","
                        + "\"data\":{\"type\":2,\"appid\":\"wx01\",\"goods\":[1,2]}}}");
        ExtendMap<String, Object> result = ResponseParse.parseMapData(request.getString("result"));
        assertEquals(1, result.getInt("pay_type"));
        assertEquals("http://localhost/order/9", result.getString("return_url"));

        ExtendMap<String, Object> data = ResponseParse.parseMapData(result.getString("data"));
        assertEquals(2, data.getInt("type"));
        assertEquals("wx01", data.getString("appid"));
        assertEquals("[1,2]", data.getString("goods"));
        assertEquals("", data.getString("sign"));
        assertEquals(0, data.getInt("sign"));
        assertEquals(0, data.getInt("appid"));
    }

    @Test
    public void textThatIsNoJsonObjectGivesAnEmptyMap() {
        assertTrue(ResponseParse.parseMapData("<html>502 Bad Gateway</html>").isEmpty());
        assertTrue(ResponseParse.parseMapData("[1,2]").isEmpty());
        assertTrue(ResponseParse.parseMapData("").isEmpty());
    }
}
