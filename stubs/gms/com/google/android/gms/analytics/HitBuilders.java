/*
 * Stand-in for the analytics SDK's hit builders: an event's fields in a map.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Keys here are plain names such as category, while the SDK's builder uses protocol keys such
     * as &ec.
     */
    public static class EventBuilder {
        private final Map<String, String> _params = new LinkedHashMap<>();

        public EventBuilder setCategory(String category) {
            _params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            _params.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            _params.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            _params.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(_params);
        }
    }
}
