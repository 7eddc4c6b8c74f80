/*
 * Holds one feed story and converts it to and from JSON using short keys. from and toJson use the
 * same key set, so a story survives a round trip. Missing strings become "" and missing numbers
 * become 0. img stays null when absent or JSON null, and callers test for that null.
 */
package com.briviro.news;

import org.json.JSONException;
import org.json.JSONObject;

/** One feed story. */
public final class Story {
    long id;
    String title = "", ex = "", cat = "", cs = "", img, ago = "", path = "", base = "";
    long ts;
    boolean live;
    int rm;

    static Story from(JSONObject o) {
        Story s = new Story();
        s.id = o.optLong("id");
        s.title = o.optString("title");
        s.ex = o.optString("ex");
        s.cat = o.optString("cat");
        s.cs = o.optString("cs");
        // isNull is true for both a missing key and an explicit JSON null, so either gives a null
        // img.
        s.img = o.isNull("img") ? null : o.optString("img", null);
        s.ago = o.optString("ago");
        // The path is stored under the key "p", in both directions.
        s.path = o.optString("p");
        s.ts = o.optLong("ts");
        s.live = o.optBoolean("live");
        s.rm = o.optInt("rm");
        s.base = o.optString("base");
        return s;
    }

    JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // An explicit JSON null is written for img so that from reads it back as null. If put
            // throws, the fields added so far are kept.
            o.put("id", id).put("title", title).put("ex", ex).put("cat", cat)
                    .put("cs", cs).put("img", img == null ? JSONObject.NULL : img)
                    .put("ago", ago).put("p", path).put("ts", ts)
                    .put("live", live).put("rm", rm).put("base", base);
        } catch (JSONException ignored) {
        }
        return o;
    }
}
