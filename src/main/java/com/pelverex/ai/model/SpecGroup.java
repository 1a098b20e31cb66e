/*
 * Models one spec dimension of a product together with the values a shopper can pick for it. Each
 * value carries a name, description, picture and a selected flag.
 */
package com.pelverex.ai.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SpecGroup implements Serializable {
    /**
     * Holds one pickable option. Its selected flag is set independently for each value.
     */
    public static class SpecValue implements Serializable {
        private String desc;
        private String name;
        private String picture;
        private boolean selected;

        public final String getName() {
            return name;
        }

        public final boolean isSelected() {
            return selected;
        }

        public final void setDesc(String value) {
            desc = value;
        }

        public final void setName(String value) {
            name = value;
        }

        public final void setPicture(String value) {
            picture = value;
        }

        /**
         * Setting one value selected does not clear the others, so this class does not keep a
         * single selection per group.
         */
        public final void setSelected(boolean value) {
            selected = value;
        }
    }

    private String id;
    private String name;
    /**
     * Has no setter and starts empty. Callers add values through the live list returned by
     * getValues.
     */
    private List<SpecValue> values = new ArrayList<>();

    public final String getName() {
        return name;
    }

    public final List<SpecValue> getValues() {
        return values;
    }

    public final void setId(String value) {
        id = value;
    }

    public final void setName(String value) {
        name = value;
    }
}
