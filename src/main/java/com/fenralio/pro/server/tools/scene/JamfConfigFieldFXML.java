/*
 * Exposes a JamfConfigField's flag, section and tooltip as JavaFX string properties, while
 * implementors supply the field, typed value access and initField. Setting the flag or section
 * writes the field's own property, then re-runs initField. Saving turns getValue() into a string
 * and passes it to the field.
 */
package com.fenralio.pro.server.tools.scene;

import javafx.beans.property.StringProperty;

public interface JamfConfigFieldFXML<T> {

    JamfConfigField<T> getJamfConfigField();

    void setValue(T value);
    T getValue();
    void initField();

    default StringProperty flagProperty() {
        return getJamfConfigField().getFlag();
    }

    default String getFlag() {
        return getJamfConfigField().getFlag().get();
    }

    default void setFlag(String newValue) {
        getJamfConfigField().getFlag().set(newValue);
        // Runs after the set so initialization reads the updated flag.
        this.initField();
    }

    default StringProperty sectionProperty() {
        return getJamfConfigField().getSection();
    }

    default String getSection() {
        return getJamfConfigField().getSection().get();
    }

    default void setSection(String newValue) {
        getJamfConfigField().getSection().set(newValue);
        // Runs after the set so initialization reads the updated section.
        this.initField();
    }

    default StringProperty tipProperty() {
        return getJamfConfigField().tooltipProperty();
    }

    default String getTip() {
        return getJamfConfigField().getTooltip();
    }

    default void setTip(String newValue) {
        // Intentionally empty: the tooltip is not set through this interface
    }

    default void save(JamfConfigField.SaveAction runner) {
        // getValue() must not return null here, since toString is called on it directly.
        getJamfConfigField().setValue(getValue().toString(), runner);
    }

    default void save() {
        getJamfConfigField().setValue(getValue().toString());
    }
}
